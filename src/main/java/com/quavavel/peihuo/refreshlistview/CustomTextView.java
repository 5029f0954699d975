/*
 * A FrameLayout that inflates a title view and a status view. It indents the status text by a run
 * of spaces as wide as the title's measured text, and it also offers helpers for wrapping text at
 * a pixel width and converting full-width characters to half-width.
 */
package com.quavavel.peihuo.refreshlistview;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavavel.peihuo.R;

public class CustomTextView extends FrameLayout{

	private View view;
	private TextView tv_title,tv_status;
	private float size;
	
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = LayoutInflater.from(context).inflate(R.layout.activity_peihuo_custom_textview, this, true);
		tv_status = (TextView) view.findViewById(R.id.textView_status_peihuo_custom);
		tv_title = (TextView) view.findViewById(R.id.textView_title_peihuo_custom);
		
	}
	/**
	 * Inflates no layout; the two text view fields are set only by the two-argument constructor.
	 */
	public CustomTextView(Context context) {
		super(context);
	}
	
	//设置显示框的字体和首空格的格式
	public void setTextTitle(String title, String status) {
		tv_status.setText(status);
		tv_title.setText(title);
		// This overwrites the status set two lines up; the spacing is measured from the title, so
		// the title must be set first.
		tv_status.setText(getCharacterWidth(tv_title)+status);
	}
	
	//设置显示框内的文字大小行列
	public String getString(String s,float size) {
		
		// m marks where the current segment starts. When s[m, i) measures over 360 px at the given
		// size, a space is inserted before index i and a new segment starts there.
		int m = 0 ;
		for(int i=0;i<s.length();i++){
			String str = s.substring(m, i);
			Paint p=new Paint(); 

			p.setTextSize(size);
			
			if(p.measureText(str)>360){
				
				s = s.substring(0,i)+" "+s.substring(i,s.length());				
				m  = i;
			}
		}
		return s;
	}

	// returns a run of spaces roughly as wide as the text view's content
	public String getCharacterWidth(TextView tv) {
		if (tv == null) {
			return "";
		}
		size = tv.getTextSize();
		return getCharacterWidth(tv.getText().toString(), tv.getTextSize());
	}

    /**
     * Returns ceil(text width / space width) spaces, with a minimum of one. A ratio of 4.5 gives 5
     * spaces, and 4.0 gives 4.
     */
    public String getCharacterWidth(String text, float size) {
        if (null == text || "".equals(text)) return "";
        float len=0;
        String spaces = " ";
        Paint p = new Paint(); 
        p.setTextSize(size);
        float text_length = p.measureText(text);
        float space_length = p.measureText(" ");
        len= text_length/space_length;
        for (int i = 1; i < len; i++) {
        	spaces += " ";
		}
        return spaces;
    }
	
	/**
	 * 全角转换为半角
	 * 
	 * @param input
	 * @return
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// U+3000, the ideographic space, becomes an ASCII space.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			// Full-width U+FF01..U+FF5E shift down by 65248 to ASCII 33..126; for example, 65281
			// becomes '!'.
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

}
