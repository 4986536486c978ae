/*
 * Shows one feedback entry passed in the intent: its text, submit time, the reply when the status
 * is "1", and any attached photos in a swipeable pager. onCreate reads the FeedBack extra before
 * initView, which reads it throughout. When the photo string is not empty, initView builds one
 * page per comma-separated name, loads each image asynchronously into its page and adds a matching
 * row of dots. AdPageChangeListener then keeps the selected dot in step with the current page
 * through the shared cicleImagesAd list and the two dot drawables.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.adapter.GuidePageAdapter;
import com.zendetro.r2.zsjt.sjsp.data.FeedBack;
import com.zendetro.r2.zsjt.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FeedBackDetailActivity extends BaseActivity {
	private FeedBack feedBack;
	private RelativeLayout ad;
	private ViewPager viewPager;
	/**
	 * One page per photo name; its size also sets how many dots are made, so page i and dot i
	 * refer to the same photo.
	 */
	private List<View> adViews;
	private LayoutInflater mLayoutInflater;// 用于布局文件
	private ArrayList<ImageView> cicleImagesAd;// 存放视频循环的点点的ad
	private Drawable normalCircleDrawable;// 小圆点正常时显示
	private Drawable selectCircleDrawable;// 小圆点选中时显示
	private LinearLayout circleParentAd;// 存放循环点点的布局
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_detail);
		feedBack = (FeedBack) getIntent().getExtras().getSerializable("feedBack");
		mLayoutInflater = LayoutInflater.from(this);
		initView();
	}
	
	 public void initView() { 
		 Button btnBack = (Button) findViewById(R.id.btnBack);
		 TextView topTitle = (TextView) findViewById(R.id.txtTitle);
		 TextView content = (TextView) findViewById(R.id.content);
		 TextView feedbacktime = (TextView) findViewById(R.id.feedbacktime);
		 ad = (RelativeLayout)findViewById(R.id.ad);
		 TextView replyTV = (TextView) findViewById(R.id.replyTV);
		 TextView replyTime = (TextView) findViewById(R.id.replyTime);
		 btnBack.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 finish();
			 }
		 });
		 //打开一进入当前界面，显示标题
		 topTitle.setText("反馈详情");
		 content.setText(feedBack.getContent());
		 feedbacktime.setText("反馈于 "+feedBack.getFeedTime());
		 // Only status "1" fills the reply fields; any other value leaves replyTV and replyTime as
		 // the layout gives them.
		 if("1".equals(feedBack.getStatus())){
			 replyTV.setText(feedBack.getComments());
			 replyTime.setText("回复于 "+feedBack.getReplyTime());
		 }
		 String photos = feedBack.getPhotos();
		 // An empty photo string hides the whole ad region and skips the pager and dots, so those
		 // fields stay null.
		 if(!"".equals(photos)){
			 viewPager = (ViewPager)findViewById(R.id.adViewPager);
			 circleParentAd = (LinearLayout)findViewById(R.id.circle_parent_ad);
			 selectCircleDrawable = getResources().getDrawable(R.drawable.bluepoint);
			 normalCircleDrawable = getResources().getDrawable(R.drawable.whitepoint);
			 ad.setVisibility(View.VISIBLE);
			 adViews = new ArrayList<View>();
			 // 图片以逗号分割
			 String[] photoPaths = photos.split(",");
			 for(int i=0;i<photoPaths.length;i++){
				 LinearLayout adView = (LinearLayout) mLayoutInflater.inflate(R.layout.home_ad, null);
				 final ImageView photoIV = (ImageView) adView.findViewById(R.id.photoIV);
				 ImageLoader imageLoader = ImageLoader.getInstance();
				 // The URL joins a fixed server prefix, the company id from dpf and the photo
				 // name; the listener sets the bitmap on the captured photoIV once loading
				 // completes.
				 imageLoader.displayImage("http://203.0.113.10:8091/images/"+dpf.getCompanyId()+"/"+photoPaths[i],photoIV,new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							photoIV.setImageBitmap(loadedImage);
						}
				 });
				 adViews.add(adView);
			 }
			 viewPager.setAdapter(new GuidePageAdapter(adViews));
			 // The listener indexes cicleImagesAd, which is filled below within the same initView
			 // call, before any swipe can reach it.
			 viewPager.setOnPageChangeListener(new AdPageChangeListener());
			 
			 // 循环图加入点点 start
			 // 存放图片的点点集合
			 cicleImagesAd = new ArrayList<ImageView>();
			 // 设置图片间隔不能直接设置图片距离
			 int cicleImagePadding = CommonUtils.dip2px(this, 2.0F);// 设置padding
			 ViewGroup.LayoutParams cicleImageParams = new ViewGroup.LayoutParams(
					 ViewGroup.LayoutParams.WRAP_CONTENT,
					 ViewGroup.LayoutParams.WRAP_CONTENT);
			 // Dot 0 starts selected, matching the listener's initial lastSelectIndex of 0.
			 for (int i = 0; i < adViews.size(); i++) {
				 ImageView cicleImage = new ImageView(this);
				 if (i == 0) {// 当前选择项
					 cicleImage.setImageDrawable(selectCircleDrawable);
				 } else {
					 cicleImage.setImageDrawable(normalCircleDrawable);
				 }
				 cicleImage.setPadding(cicleImagePadding, 0, cicleImagePadding, 0);// 加入padding
				 cicleImage.setScaleType(ImageView.ScaleType.FIT_XY);
				 cicleImage.setLayoutParams(cicleImageParams);
				 cicleImagesAd.add(cicleImage);
				 circleParentAd.addView(cicleImage);
			 }
		 }else{
			 ad.setVisibility(View.GONE);
		 }
	 }
	  // ad页面改变事件处理类
		private class AdPageChangeListener implements ViewPager.OnPageChangeListener {
			int lastSelectIndex = 0;

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Swaps drawables only when the page really changes: moving from page 0 to page 2
				// turns dot 0 normal, dot 2 selected and stores 2.
				if (position != lastSelectIndex) {
					cicleImagesAd.get(lastSelectIndex).setImageDrawable(
							normalCircleDrawable);
					cicleImagesAd.get(position).setImageDrawable(
							selectCircleDrawable);
					lastSelectIndex = position;
				}
			}
		}

		
}
