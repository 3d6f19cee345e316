package com.norlerix.comm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlerix.comm.R;

/**
 * 下拉刷新控件: a ListView whose header row (position 0) shows the pull hint, the release hint
 * or the refreshing state with the last update text. The header hides above the list at rest.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 实际的padding的距离与界面上偏移距离的比例
	private static final int RATIO = 2;

	private View headView;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private ProgressBar progressBar;
	private int headContentHeight;

	private int firstItemIndex;
	// 是否记录了下拉起点
	private boolean isRecored;
	private int startY;
	private int state;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
		tipsTextView = (TextView) headView.findViewById(R.id.pull_to_refresh_tips);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.pull_to_refresh_updated);
		progressBar = (ProgressBar) headView.findViewById(R.id.pull_to_refresh_progress);

		headView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured before any layout pass, so the header height is known for hiding it with
		// negative top padding.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();

		// The header is not selectable and takes adapter position 0.
		addHeaderView(headView, null, false);
		// Screens that set their own scroll listener forward to onScroll/onScrollStateChanged.
		setOnScrollListener(this);
		state = DONE;
		changeHeaderViewByState();
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// 0 means the header row is the first visible row, so a pull can only begin at the top.
		firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 只有在列表顶部时才记录下拉起点
			if (firstItemIndex == 0) {
				isRecored = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Records the start during a move too, for a gesture that scrolled the list up to the
			// top.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				startY = y;
			}
			if (isRecored && state != REFRESHING) {
				// Finger travel is halved. With a 60 px header, moving 200 px gives pull 100 and
				// padding 40, which is the release state.
				int pull = (y - startY) / RATIO;
				if (pull > 0) {
					setSelection(0);
					// Padding runs from -height (hidden) upward, so the header slides in as the
					// finger moves.
					headView.setPadding(0, pull - headContentHeight, 0, 0);
					int newState = pull >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					if (newState != state) {
						state = newState;
						changeHeaderViewByState();
					}
				} else if (state != DONE) {
					state = DONE;
					changeHeaderViewByState();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture never starts a refresh.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				// REFRESHING ignores further pulls until onRefreshComplete is called.
				state = REFRESHING;
				changeHeaderViewByState();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state != REFRESHING) {
				state = DONE;
				changeHeaderViewByState();
			}
			// The next gesture must record a new start point.
			isRecored = false;
			break;
		}
		// Events always reach ListView, so the list still scrolls during a pull.
		return super.onTouchEvent(event);
	}

	// 当状态改变时候，调用该方法，以更新界面
	private void changeHeaderViewByState() {
		switch (state) {
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			// Zero padding shows the header at its own height while refreshing.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 刷新完成: the header goes back to rest and shows the given last update text
	 */
	public void onRefreshComplete(String lastUpdate) {
		lastUpdatedTextView.setText(lastUpdate);
		// Works from any state, including when no refresh is running.
		state = DONE;
		changeHeaderViewByState();
	}
}
