/*
 * A ListView with a pull-down header and a footer that can be pulled or tapped, both calling back
 * to a listener for refresh and load-more. onTouchEvent tracks the finger by raw screen Y and
 * grows the header while the list is at the top. On release it either holds the header at its
 * trigger height and fires onRefresh, or collapses it. Pulling up while the footer is visible arms
 * a load that fires on release, and tapping the footer fires one at once. mRefreshing and mLoading
 * block repeat calls until the owner calls stopLoadMore(false), which resets both.
 */
package com.quavavel.peihuo.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavavel.peihuo.R;

/**
 * 可下拉刷新、上拉加载的列表。列表头占位置 0，列表尾在最后
 */
public class UpRefreshListView extends ListView implements View.OnClickListener {

	/**
	 * 刷新和加载的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/** 最后一次刷新的时间，显示在列表头 **/
	public static String lastTime = "";

	/** 手指拉动距离与列表头变化的比例 **/
	private static final float OFFSET_RATIO = 1.8f;

	private IXListViewListener mListener;

	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	/** 松开即刷新的高度 **/
	private int mHeaderHeight;

	private View mFooterView;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;

	/**
	 * -1 means no gesture is in progress; the next event then takes its own Y as the start.
	 */
	private float mLastY = -1;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	private boolean mReadyToLoad = false;

	public UpRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public UpRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.refresh_xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		// The trigger height is 60 dp, which is 120 px at density 2.0.
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		addHeaderView(header);

		mFooterView = inflater.inflate(R.layout.refresh_xlistview_footer, null);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterView.findViewById(R.id.xlistview_footer_content).setOnClickListener(this);
		addFooterView(mFooterView);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/**
	 * 结束下拉刷新和上拉加载。loading 为 true 时保持正在加载的样子
	 */
	public void stopLoadMore(boolean loading) {
		// With true nothing changes, so the progress views keep showing.
		if (loading) {
			return;
		}
		mRefreshing = false;
		mLoading = false;
		mReadyToLoad = false;
		// During a refresh the header collapses only here, because the touch code leaves it at
		// full height while mRefreshing is set.
		setHeaderHeight(0);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		mHeaderTime.setText(getContext().getString(R.string.xlistview_header_last_time) + lastTime);
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	@Override
	public void onClick(View v) {
		startLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Handles a gesture whose DOWN event went elsewhere, so the first MOVE gives a zero delta
		// instead of a jump.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Also shrinks the header when the finger moves back up while it is open. Example:
			// with a 120 px trigger, 90 px of downward drag adds 50 px, so the hint switches to
			// ready only after more than 216 px of drag.
			if (!mRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：列表头跟着变高
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RATIO));
				mHeaderHint.setText(getHeaderHeight() > mHeaderHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				// Consuming the move keeps the list from scrolling while the header is stretched.
				return true;
			}
			// getCount includes the header and the footer, so this is true when the footer is the
			// last visible row.
			if (!mLoading && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// 在底部上拉：松开后载入更多
				mReadyToLoad = true;
				mFooterHint.setText(R.string.xlistview_footer_hint_ready);
			}
			break;
		default:
			// Every action other than DOWN and MOVE, such as UP or CANCEL, ends the gesture here.
			mLastY = -1;
			if (!mRefreshing && getHeaderHeight() > mHeaderHeight) {
				mRefreshing = true;
				// The header stays open at the trigger height while the refresh runs.
				setHeaderHeight(mHeaderHeight);
				mHeaderProgress.setVisibility(View.VISIBLE);
				mHeaderHint.setText(R.string.xlistview_header_hint_loading);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (!mRefreshing) {
				setHeaderHeight(0);
			}
			// A load armed by an upward drag fires on release, after the refresh decision.
			if (mReadyToLoad) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// Cleared even when a load is already running, so the armed state does not carry over.
		mReadyToLoad = false;
		if (mLoading) {
			return;
		}
		mLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// Negative heights, which come from a fast upward drag, are clamped to 0.
		lp.height = height < 0 ? 0 : height;
		mHeaderContent.setLayoutParams(lp);
	}
}
