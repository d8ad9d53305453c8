/*
 * Extends ListView with three touch features that share one event stream: pull-down refresh
 * through a hidden header, load-more through a hidden footer shown when scrolling stops at the
 * bottom, and horizontal swiping of a row's slidView when a slide mode is set. onTouchEvent
 * handles swiping first. It passes events on to onRefreshTouchEvent, except while a swipe is
 * moving a row or a press is dropped. onRefreshTouchEvent moves the header through pull, release
 * and refreshing states, then calls ListView's own handling. Results go to OnRefreshListener, and
 * the host must call completeRefresh or completeLoadMore to hide the header or footer and unlock
 * further gestures.
 */
package com.dalvotor.yellowpages.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.dalvotor.yellowpages.R;
import com.dalvotor.yellowpages.entity.SlideViewBaseEntity;
import com.dalvotor.yellowpages.listener.OnRefreshListener;
import com.dalvotor.yellowpages.listener.OnScrollStateChangedListener;

//listview拖动类
public class SlideListView extends ListView implements AbsListView.OnScrollListener{

	/**
	 * Values for initSlideMode. FORBID turns swiping off. LEFT lets the finger drag a row
	 * rightwards, RIGHT lets it drag leftwards, and BOTH allows either.
	 */
	public static int MOD_FORBID = 0;
	public static int MOD_LEFT = 1;
	public static int MOD_RIGHT = 2;
	public static int MOD_BOTH = 3;
	
	private View headerView;
	private ImageView ivArrow;
	private ProgressBar mProgressBar;
	private TextView mTvRefreshDescription;
	private TextView mTvMoreDescription;
	private TextView tvState;
	/**
	 * Heights are measured once at init. A top padding of minus the height hides the header or
	 * footer while it stays a list row.
	 */
	private int headerViewHeight;
	private View footerView;
	private int footerViewHeight;
	// 即将下拉刷新
	private final int DOWN_PULL_REFRESH = 0;
	// 即将松开刷新
	private final int RELEASE_REFRESH = 1;
	// 正在刷新
	private final int REFRESHING = 2;
	// 当前是否可刷新
	private boolean mCanRefresh;
	// 是否正在刷新
	private boolean isRefresh;
	// 刷新时参数
	private String mStrReFreshString;
	private String mStrReFreshDescription;
	
	private OnRefreshListener onRefreshListener;
	private OnScrollStateChangedListener onSrollStateListener;
	
	private Animation upAnimation;//向上旋转动画
	private Animation downAnimation;//向下旋转动画
	
	/**
	 * Changed only by onRefreshTouchEvent, setRefreshIng and completeRefresh. REFRESHING blocks
	 * pull handling until completeRefresh resets it.
	 */
	private int currentState = DOWN_PULL_REFRESH;

	private int mode = MOD_FORBID;
	
	private int downX;
	private int downY;
	private int bottomPaddingTop;
	
	// 底部界面的状态
	private boolean isScrollToBottom;
	private boolean isLoadingMore;
	private boolean isCanLoadMore;
	private int firstVisibleItemPosition;
	
	/**
	 * The negated left and right paddings of the swiped row, taken on ACTION_DOWN. Only the side
	 * the mode allows is updated, so the other keeps its last value.
	 */
	private int leftLength = 0;
	private int rightLength = 0;
	
	/**
	 * canMove marks a horizontal drag accepted for this gesture. isSlided marks a row open or
	 * opening. isChanged means onScrollIng was sent without its matching onScrollStoped.
	 */
	private boolean canMove = false;
	private boolean isSlided = false;
	private boolean isChanged = false;
	
	private int mTouchSlop;
	private View itemView;
	private int slidePosition;
	
	/**
	 * Animates the swiped row's scrollX. computeScroll applies its position to itemView, not to
	 * the list.
	 */
	private Scroller scroller;

	public SlideListView(Context context) {
		this(context, null);
	}

	public SlideListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		mCanRefresh = true;
		isRefresh = false;
		isLoadingMore = false;
		isCanLoadMore = true;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
		mStrReFreshString = "正在加载";
		mStrReFreshDescription = "获取最新数据...";
		
		// The list listens to its own scrolling to find the bottom and report scroll states. A
		// later setOnScrollListener call would replace this listener.
		this.setOnScrollListener(this);
		initHeaderView();
		initFooterView();
		
		this.setHeaderDividersEnabled(false);
		this.setFooterDividersEnabled(false);
	}
	
	//设置头部下拉刷新样式，并初始化
	private void initHeaderView() {
		headerView = View.inflate(getContext(), R.layout.list_refresh_headview, null);
		ivArrow = (ImageView) headerView.findViewById(R.id.common_refresh_header_arrow);
		mProgressBar = (ProgressBar) headerView.findViewById(R.id.common_refresh_head_progressbar);
		tvState = (TextView) headerView.findViewById(R.id.common_refresh_head_state_text);
		this.mTvRefreshDescription = (TextView) headerView.findViewById(R.id.common_refresh_head_description_text);
		this.mTvRefreshDescription.setText("正在获取最新数据");
		
		// measure(0, 0) passes UNSPECIFIED specs, giving the header's natural height before any
		// layout pass.
		headerView.measure(0, 0);
		headerViewHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		addHeaderView(headerView);
		
		headerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
			}
		});
		
		initAnimation();
	}
	
	/**
	 * 设置底部加载更多
	 */
	private void initFooterView() {
		footerView = View.inflate(getContext(), R.layout.list_foot_more, null);
		mTvMoreDescription = (TextView) footerView.findViewById(R.id.listfoot_tv_more);
		footerView.measure(0, 0);
		footerViewHeight = footerView.getMeasuredHeight();
		footerView.setPadding(0, -footerViewHeight, 0, 0);
		addFooterView(footerView);
		
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
			}
		});
	}
	
	private void initAnimation() {
		// Each animation turns the arrow half a turn. downAnimation starts at -180, where
		// upAnimation ends, so switching states continues from the current pose.
		upAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		upAnimation.setDuration(500);
		upAnimation.setFillAfter(true);// 动画执行完毕后是否停在结束的位置上
		
		downAnimation = new RotateAnimation(-180, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		downAnimation.setDuration(500);
		downAnimation.setFillAfter(true);// 动画执行完毕后是否停在结束的位置上
		
	}
	
	public void initSlideMode(int mod) {
		this.mode = mod;
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int x = (int)ev.getX();
		switch (action) {
		
		case MotionEvent.ACTION_DOWN:
			
			if (mode == MOD_FORBID) {
				return onRefreshTouchEvent(ev);
			}
			
			// A down while a row is open only closes it. Returning false drops the rest of this
			// gesture, so the press never reaches ListView's handling.
			if (isSlided) {
				scrollBack();
				return false;
			}
			if (!scroller.isFinished()) {
				return false;
			}
			
			downX = (int)ev.getX();
			downY = (int)ev.getY();
			
			slidePosition = this.pointToPosition(downX, downY);
			
			if (slidePosition == AdapterView.INVALID_POSITION) {
				return onRefreshTouchEvent(ev);
			}
			
			// Adapter items must be SlideViewBaseEntity for this cast. A null item, or one without
			// a slidView, leaves the gesture to refresh handling.
			SlideViewBaseEntity slideEntity = (SlideViewBaseEntity)this.getItemAtPosition(slidePosition);
			itemView = null;
			if (slideEntity != null) {
				itemView = slideEntity.slidView;
			}
			if (itemView == null) {
				return onRefreshTouchEvent(ev);
			}
			
			// Example: a paddingRight of -300 gives rightLength 300, the scroll offset at which
			// the row stops when opened to the left.
			if (mode == MOD_BOTH) {
				leftLength = - itemView.getPaddingLeft();
				rightLength = - itemView.getPaddingRight();
				
			} else if (mode == MOD_LEFT) {
				leftLength = - itemView.getPaddingLeft();
				
			} else if (mode == MOD_RIGHT) {
				rightLength = - itemView.getPaddingRight();
				
			} else {
				return onRefreshTouchEvent(ev);
			}
			
			break;
		
		case MotionEvent.ACTION_MOVE:
			if (isLoadingMore || isRefresh) {
				break;
			}
			if (itemView == null)  {
				break;
			}
			// The swipe is accepted once horizontal travel passes the touch slop while vertical
			// travel stays under it, and only in a direction the mode allows. The ACTION_CANCEL
			// copy runs back through this method, so it also reaches ListView via
			// onRefreshTouchEvent.
			if (!canMove && slidePosition != AdapterView.INVALID_POSITION) {
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				if (Math.abs(dx) > mTouchSlop && Math.abs(dy) < mTouchSlop) {
					int distance = downX - x;
					if (distance > 0 && (mode == MOD_BOTH || mode == MOD_RIGHT)) {
						canMove = true;
					} else if (distance < 0 && (mode == MOD_BOTH || mode == MOD_LEFT)) {
						canMove = true;
					} else {
						canMove = false;
					}
					
					MotionEvent cancelEvent = MotionEvent.obtain(ev);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					onTouchEvent(cancelEvent);
				}
			}
			
			if (canMove) {
				this.requestDisallowInterceptTouchEvent(true);
				// distanceX > 0 means the finger moved left, and a positive scrollTo shifts the
				// row content left. A move in a forbidden direction snaps the row to 0. Returning
				// true keeps ListView from scrolling vertically meanwhile.
				int distanceX = downX - x;
				
				if (distanceX < 0 && (mode == MOD_BOTH || mode == MOD_LEFT)) {
					itemView.scrollTo(distanceX, 0);
				} else if (distanceX > 0 && (mode == MOD_BOTH || mode == MOD_RIGHT)) {
					itemView.scrollTo(distanceX, 0);
				} else {
					itemView.scrollTo(0, 0);
				}
				return true;
			}
			break;
		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (canMove) {
				canMove = false;
				scrollByDistanceX();
			}
			break;
		default:
			break;
		}
		return onRefreshTouchEvent(ev);
	}
	
	/**
	 * A row opens when dragged at least a third of its open distance, otherwise it closes.
	 * Example: with rightLength 300, a release at scrollX 120 is at least 100, so the row opens; a
	 * release at 90 closes it.
	 */
	private void scrollByDistanceX() {
		if (mode == MOD_FORBID || itemView == null) {
			return;
		}
		
		if (itemView.getScrollX() > 0 && (mode == MOD_BOTH || mode == MOD_RIGHT)){
			if (itemView.getScrollX() >= rightLength / 3) {
				scrollLeft();
			} else {
				scrollBack();
			}
			
		} else if (itemView.getScrollX() < 0 && (mode == MOD_BOTH || mode == MOD_LEFT)) {
			if (itemView.getScrollX() <= -leftLength / 3) {
				scrollRight();
			} else {
				scrollBack();
			}
			
		} else {
			scrollBack();
		}
	}
	
	/**
	 * Animates to scrollX -leftLength. dis is the remaining distance and also the duration in ms.
	 * Example: leftLength 240 and scrollX -100 give dis 140, a 140 ms move ending at -240.
	 */
	private void scrollRight() {
		isSlided = true;
		int dis = leftLength + itemView.getScrollX();
		scroller.startScroll(itemView.getScrollX(), 0, -dis, 0, Math.abs(dis));
		postInvalidate();
	}

	/**
	 * Mirror of scrollRight, ending at scrollX rightLength. From 120 with rightLength 300 it moves
	 * 180 px in 180 ms.
	 */
	private void scrollLeft() {
		isSlided = true;
		int dis = rightLength - itemView.getScrollX();
		scroller.startScroll(itemView.getScrollX(), 0, dis, 0, Math.abs(dis));
		postInvalidate();
	}

	/**
	 * Animates back to 0, taking as many ms as pixels. With no row, it only marks the list as
	 * closed.
	 */
	private void scrollBack() {
		isSlided = false;
		if (itemView != null) {
			scroller.startScroll(itemView.getScrollX(), 0, -itemView.getScrollX(), 0, Math.abs(itemView.getScrollX()));
		}
		postInvalidate();
	}
	
	/**
	 * Uses the row and rightLength from the last swipe down, so a touch must have set itemView
	 * first.
	 */
	public void slideLeft() {
		this.scrollLeft();
	}
	
	@Override
	public void computeScroll() {
		// Runs on each draw while the scroller is active and requests another frame until it
		// finishes.
		if (scroller.computeScrollOffset()) {
			if (itemView != null) {
				itemView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			}
			postInvalidate();
		}
	}
	
	public void slideBack() {
		 this.scrollBack();
	}
	
	public boolean onRefreshTouchEvent(MotionEvent ev) {
		// While refreshing or loading more, touches go straight to ListView, so the header cannot
		// be pulled again.
		if (currentState == REFRESHING ||  isLoadingMore) {
			return super.onTouchEvent(ev);
		}
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = (int) ev.getY();
				break;
				
			case MotionEvent.ACTION_UP:// 抬起手
				// Releasing with the header fully out starts the refresh and keeps the header
				// shown. A partial pull is hidden again.
				if (currentState == RELEASE_REFRESH) {
					headerView.setPadding(0, 0, 0, 0);
					
					currentState = REFRESHING;
					refreshHeaderView();
					
					if(onRefreshListener != null){
						onRefreshListener.onDownPullRefresh();// 加载最新数据
					}
				} else if (currentState == DOWN_PULL_REFRESH) {
					headerView.setPadding(0, -headerViewHeight, 0, 0);
				}
				postInvalidate();
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				int moveY = (int) ev.getY();//屏幕第一个像素为0
				// Pull travel is divided by three. Example: a 60 px header pulled 240 px gives
				// diff 80 and paddingTop 20. That is above 0, so the state becomes
				// RELEASE_REFRESH. Pulled 150 px, it gives -10 and stays DOWN_PULL_REFRESH with
				// the header partly shown.
				int diff = (moveY - downY )/3;
				int bottomdiff = downY - moveY ;//偏移量平均分三次
				int paddingTop = -headerViewHeight + diff;
				bottomPaddingTop = (footerViewHeight+bottomdiff)/3;
				
				// 完全显示刷新头,并且是向下滑动
				if (mCanRefresh) {
					// Pulling only works while the header row is the first visible row.
					if ( firstVisibleItemPosition== 0 && -headerViewHeight < paddingTop) {
						if (paddingTop > 0 && currentState == DOWN_PULL_REFRESH) {
							currentState = RELEASE_REFRESH;
							refreshHeaderView();
						} else if (paddingTop < 0 && currentState == RELEASE_REFRESH) {
							currentState = DOWN_PULL_REFRESH;
							refreshHeaderView();
						}
						headerView.setPadding(0, paddingTop, 0, 0);
					}
				}
				break;

			default:
				break;
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * @param onScrollStateListener
	 *            滚动状态的监听器
	 */
	public void setOnScrollStateChangedListener(OnScrollStateChangedListener onScrollStateListener) {
		this.onSrollStateListener  = onScrollStateListener;
	}

	// 当状态改变时刷新下拉头布局
	private void refreshHeaderView() {
		switch (currentState) {
			case DOWN_PULL_REFRESH:
				tvState.setText("下拉刷新");
				ivArrow.startAnimation(downAnimation);
				break;
			case RELEASE_REFRESH:
				tvState.setText("松开刷新");
				ivArrow.startAnimation(upAnimation);
				break;
			// isRefresh stops row swiping and scroll-state callbacks until completeRefresh clears
			// it.
			case REFRESHING:
				ivArrow.clearAnimation();
				ivArrow.setVisibility(View.GONE);
    			mProgressBar.setVisibility(View.VISIBLE);
    			tvState.setText(mStrReFreshString);
    			isRefresh = true;
				break;
			default:
				break;
		}
	}

	/**
	 * 状态改变时触发
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// isLoadingMore blocks a second onLoadingMore until completeLoadMore clears it.
		if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING) 
				&& isCanLoadMore && isScrollToBottom && !isLoadingMore) {
			// 显示出FooterView
			isLoadingMore = true;
			footerView.setPadding(0, 0, 0, 0);
			// 列表滚动到底部
			setSelection(getCount());
			invalidate();
			
			if(onRefreshListener != null){
				onRefreshListener.onLoadingMore();// 加载更多数据
			}
		}
		
		// onScrollIng fires once when scrolling starts and onScrollStoped once when it goes idle,
		// paired through isChanged. Both wait during refresh or load-more, and the complete
		// methods send the pending stop.
		if (!isLoadingMore && !isRefresh) {
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if(onSrollStateListener != null && isChanged){
					// 滚动停止的情况回调
					onSrollStateListener.onScrollStoped(this.getLastVisiblePosition());
					isChanged = false;
				}
			} else {
				if(onSrollStateListener != null && !isChanged){
					isChanged = true;
					onSrollStateListener.onScrollIng(this.getLastVisiblePosition());
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstVisibleItemPosition = firstVisibleItem;
		// totalItemCount counts the header and footer rows, so this holds when the footer, the
		// last row, is on screen.
		if (getLastVisiblePosition() == totalItemCount - 1) {
			// 可以加载更多
			isScrollToBottom = true;
		} else {
			isScrollToBottom = false;
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * 刷新最新数据传输完成
	 */
	public void completeRefresh() {
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		ivArrow.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		tvState.setText("下拉刷新");
		if (onSrollStateListener != null && isChanged) {
			// 补发滚动停止回调
			onSrollStateListener.onScrollStoped(this.getLastVisiblePosition());
			isChanged = false;
		}
		
		postInvalidate();
		isRefresh = false;
		currentState = DOWN_PULL_REFRESH;
	}
	
	/**
	 * Shows the refreshing header from code; unlike a pull, it does not call onDownPullRefresh.
	 */
	public void setRefreshIng() {
		currentState = REFRESHING;
		refreshHeaderView();
		headerView.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Only read while pulling, so false stops new pulls but leaves a running refresh as it is.
	 */
	public void setCanRefreshIng(boolean refresing) {
		mCanRefresh = refresing;
	}

	/**
	 * 刷新加载更多数据完成
	 */
	public void completeLoadMore() {
		if (footerView != null) {
			footerView.setPadding(0, -footerViewHeight, 0, 0);
		}
		if (onSrollStateListener != null && isChanged) {
			// 补发滚动停止回调
			onSrollStateListener.onScrollStoped(this.getLastVisiblePosition() - 1);
			isChanged = false;
		}
		isLoadingMore = false;
	}
	
	public void setReFreshState(String strState) {
		mStrReFreshString = strState;
		tvState.setText(mStrReFreshString);
	}
	
	public void setDescription(String strDescription) {
		this.mStrReFreshDescription = strDescription;
		mTvRefreshDescription.setText(mStrReFreshDescription);
		
	}
	
	public void setHeaderBackGround(int color) {
		headerView.setBackgroundColor(color);
	}
	
	public void setHeaderBackGround(Drawable d) {
		headerView.setBackgroundDrawable(d);
	}
	
	public void setHeaderBackGroundResource(int resource) {
		headerView.setBackgroundResource(resource);
	}
	
	
	/**
	 * 设置是否加载更多数据
	 */
	public void setCanLoadMore(boolean isLoadMore) {
		isCanLoadMore = isLoadMore;
		// Disabling hides the footer at once. Enabling does not show it until the next load-more
		// trigger.
		if (!isCanLoadMore) {
			footerView.setPadding(0, -footerViewHeight, 0, 0);
		}
	}
	
	public void setLoadMoreDescription(String strLoadMoreDescription) {
		this.mTvMoreDescription.setText(strLoadMoreDescription);
	}
	
	public void setFooterBackGround(int color) {
		footerView.setBackgroundColor(color);
	}
	
	public void setFooterBackGround(Drawable d) {
		footerView.setBackgroundDrawable(d);
	}
	
	public void setFooterBackGroundResource(int resource) {
		footerView.setBackgroundResource(resource);
	}
	
}
