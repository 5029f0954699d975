/*
 * Loads emoticon bitmaps from assets named by one resource array and pairs them by index with text
 * codes from a parallel array. It builds a regex alternation of all the codes and replaces each
 * match in a text with a 50×50 ImageSpan. init must run before getInstance returns anything but
 * null, and each init overwrites the static fields. The constructor also publishes the texts and
 * two halves of the bitmap list through U.
 */
package com.quavavel.peihuo.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.quavavel.peihuo.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtils {
    public static String[] mIconNames ;
    public static String[] mIconTexts;
    public static ArrayList<Bitmap> mBitIcons;
    public static HashMap<String,Bitmap> mTextToIcon;
    
    private Pattern mPattern;
    private Context mContext;  
    public static ExpressionUtils exUtilsInstance;
    /**
     * Order matters: the names are needed for the bitmaps, createTextToIcon reads both static
     * arrays, and buildPattern reads the texts.
     */
    private ExpressionUtils(Context context){        
        mContext = context;
        mIconTexts = context.getResources().getStringArray(R.array.default_expression_texts);
        mIconNames = context.getResources().getStringArray(R.array.default_expression_icon_names);
        mBitIcons = getIconFromAssets(context, mIconNames);
        mTextToIcon = createTextToIcon();
        mPattern = buildPattern();
        // 聊天界面的表情文字和两页图标
        U.expression_text = mIconTexts;
        // The list is split at size/2: 10 icons give 5 and 5, and 11 give 5 and 6.
        U.bitIcons1 = new ArrayList<Bitmap>(mBitIcons.subList(0, mBitIcons.size() / 2));
        U.bitIcons2 = new ArrayList<Bitmap>(mBitIcons.subList(mBitIcons.size() / 2, mBitIcons.size()));
    }
    
    public static void init(Context context) {
    	exUtilsInstance = new ExpressionUtils(context);
    }
    
    public static ExpressionUtils getInstance() {
    	return exUtilsInstance;
    }
    
    public static ArrayList<Bitmap> getIconFromAssets(Context context,String[] iconNames){
        AssetManager am = context.getResources().getAssets();
        ArrayList<Bitmap> bitIcons = null;
        // Returns null for null or empty names. A name whose asset fails to open is skipped, so
        // the list then has fewer entries than names.
        if (iconNames != null && iconNames.length > 0) {
            bitIcons = new ArrayList<Bitmap>();
            for (String name : iconNames) {
                try {
                    // For example, name "smile" opens expression_icon/d_smile.png.
                    InputStream is = am.open("expression_icon/d_"+name+".png");
                    Bitmap icon = decodeStream(is);
                    bitIcons.add(icon);
                    is.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitIcons;
    }
    
    public static  HashMap<String,Bitmap> createTextToIcon(){
        HashMap<String,Bitmap> textToIcon = null;
        if (mIconTexts != null && mBitIcons != null) {
            textToIcon = new HashMap<String,Bitmap>();
            // Text i is paired with bitmap i; if a text repeats, the last bitmap wins.
            for (int i = 0; i < mIconTexts.length; i++) {
                textToIcon.put(mIconTexts[i], mBitIcons.get(i));
            }
        }
        return textToIcon;
    }
    
    public static Bitmap decodeStream(InputStream picStream){
        Options optins = new Options();
        optins.inSampleSize = 4;
         
        return BitmapFactory.decodeStream(picStream);
    }
    
    public static Bitmap zoomToFixShape(Bitmap pic1,int w,int h){
        int bitH = pic1.getHeight();
        int bitW = pic1.getWidth();
        Matrix mMatrix = new Matrix();     
        
        // Each axis is scaled independently, so the aspect ratio is not kept. Scaling 100×80 to
        // 50×50 uses factors of 0.5 and 0.625.
        float scaleW = (float)w/bitW;
        float scaleH = (float)h/bitH;
        mMatrix.reset();
        mMatrix.postScale(scaleW, scaleH);
        return Bitmap.createBitmap(pic1, 0, 0,    
                bitW, bitH, mMatrix, true);
    }
    
    public CharSequence addSmileySpans(CharSequence text){
    	SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
        	Bitmap icon = mTextToIcon.get(matcher.group());
        	icon = zoomToFixShape(icon, 50, 50);
            // Exclusive bounds keep text typed at either edge of the span out of the image span.
            builder.setSpan(new ImageSpan(mContext,icon),matcher.start(),matcher.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder ;
    }
    private Pattern buildPattern(){
        StringBuilder patternString = new StringBuilder(mIconTexts.length * 3);
         
        patternString.append('(');
        for (String s : mIconTexts) {
        	// Quoting makes regex metacharacters in the codes literal. Because alternatives are
        	// tried in array order, a code that is a prefix of a later code matches first.
        	patternString.append(Pattern.quote(s));
        	patternString.append('|');
        }
        // The trailing '|' becomes ')'; for example, codes [a] and [b] give (\Q[a]\E|\Q[b]\E).
        patternString.replace(patternString.length() - 1, patternString.length(), ")");       
        return Pattern.compile(patternString.toString());
    }
}
