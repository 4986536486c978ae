/*
 * Checks the feedback list reached from Setting and the detail screen's reply text and photo
 * pager, on a fixed screen size given by the qualifiers. The list test logs in through MainTest's
 * helpers, opens Setting and then FeedBackActivity, and reads laid-out rows through row. detail
 * builds FeedBackDetailActivity straight from a FeedBack placed in the intent, so status and
 * photos can vary without the server. dotFrom reads which drawable resource a pager dot was made
 * from. The last test covers an empty list and an unreachable web service.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static com.zendetro.r2.zsjt.sjsp.activity.MainTest.logIn;
import static com.zendetro.r2.zsjt.sjsp.activity.MainTest.open;
import static com.zendetro.r2.zsjt.sjsp.activity.MainTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;
import com.zendetro.r2.zsjt.sjsp.data.FeedBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Feedback: FeedBackActivity, FeedBackReplyAdapter, FeedBackDetailActivity. */
@RunWith(SjspTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FeedBackTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int i) {
		// getChildAt returns only rows the ListView has laid out, so callers first wait on
		// getChildCount.
		View row = list.getChildAt(i);
		return text(row, R.id.replyCount) + "|" + text(row, R.id.createTime) + "|" + text(row, R.id.reply);
	}

	/**
	 * Only status and photos vary; the other fields are fixed, so a reply reads "已处理" and its time
	 * "回复于 r".
	 */
	private static FeedBackDetailActivity detail(String status, String photos) {
		FeedBack feedBack = new FeedBack();
		feedBack.setContent("c");
		feedBack.setFeedTime("t");
		feedBack.setStatus(status);
		feedBack.setComments("已处理");
		feedBack.setReplyTime("r");
		feedBack.setPhotos(photos);
		Intent intent = new Intent().putExtra("feedBack", feedBack);
		return Robolectric.buildActivity(FeedBackDetailActivity.class, intent).setup().get();
	}

	private static int dotFrom(LinearLayout dots, int i) {
		// The resource id the drawable came from shows a dot's state without comparing pixels.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsMyFeedbackAndARowShowsItsReplyAndPhoto() {
		// Logs in, opens Setting from Main, then taps the feedback entry.
		Setting setting = open(Setting.class, tap(logIn("zsjt", "admin", "Admin@123"), 144));
		setting.findViewById(R.id.fankui).performClick();
		FeedBackActivity feedBack = open(FeedBackActivity.class, shadowOf(setting).getNextStartedActivity());
		ListView list = feedBack.findViewById(R.id.feedListView);
		// Waits for the three rows of the first load before reading them.
		Waits.until(() -> list.getChildCount() == 3);
		assertEquals("视频画面卡顿|2024-05-30 08:05:00|有回复", row(list, 0));
		assertEquals("希望增加油耗统计|2024-05-28 16:40:00|未回复", row(list, 1));
		assertEquals("轨迹回放时地图偶尔不显示|2024-05-20 09:12:00|有回复", row(list, 2));

		list.getChildAt(0).performClick();
		FeedBackDetailActivity detail = open(FeedBackDetailActivity.class, shadowOf(feedBack).getNextStartedActivity());
		assertEquals("视频画面卡顿", text(detail.getWindow().getDecorView(), R.id.content));
		assertEquals("回复于 2024-05-30 15:30:00", text(detail.getWindow().getDecorView(), R.id.replyTime));
		assertEquals("已调整视频服务器带宽", text(detail.getWindow().getDecorView(), R.id.replyTV));
		ViewPager pager = detail.findViewById(R.id.adViewPager);
		// One photo gives one page and one dot.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, ((LinearLayout) detail.findViewById(R.id.circle_parent_ad)).getChildCount());
		// the photo comes from the stand-in's /images/1001/fb7_1.png (160x120)
		Waits.until(() -> pager.getChildCount() == 1
				&& ((ImageView) pager.getChildAt(0).findViewById(R.id.photoIV)).getDrawable() != null);
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.photoIV)).getDrawable();
		assertEquals(160, photo.getBitmap().getWidth());
	}

	@Test
	public void replyShowsOnlyForStatusOne() {
		// Status "1" shows the comments and the reply time prefixed with "回复于 "; status "0" shows
		// "暂无回复" and an empty time.
		FeedBackDetailActivity replied = detail("1", "");
		assertEquals("已处理", text(replied.getWindow().getDecorView(), R.id.replyTV));
		assertEquals("回复于 r", text(replied.getWindow().getDecorView(), R.id.replyTime));
		FeedBackDetailActivity open = detail("0", "");
		assertEquals("暂无回复", text(open.getWindow().getDecorView(), R.id.replyTV));
		assertEquals("", text(open.getWindow().getDecorView(), R.id.replyTime));
	}

	@Test
	public void photosSplitOnCommasOnePageAndDotEachNoneHidesTheStrip() {
		// An empty photos string hides the whole strip.
		assertEquals(View.GONE, detail("0", "").findViewById(R.id.ad).getVisibility());
		FeedBackDetailActivity detail = detail("1", "a.png,b.png,c.png");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ad).getVisibility());
		ViewPager pager = detail.findViewById(R.id.adViewPager);
		LinearLayout dots = detail.findViewById(R.id.circle_parent_ad);
		// Three comma-separated names give three pages and three dots; the first dot starts blue,
		// and moving to page 2 makes dot 0 white and dot 2 blue.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.bluepoint, dotFrom(dots, 0));
		pager.setCurrentItem(2);
		assertEquals(R.drawable.whitepoint, dotFrom(dots, 0));
		assertEquals(R.drawable.bluepoint, dotFrom(dots, 2));
	}

	@Test
	public void anEmptyListOrAFailureSaysSo() {
		// User u1008 has no feedback, so the list load ends in the empty toast.
		DataPreferences.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setUserId("u1008");
		Robolectric.buildActivity(FeedBackActivity.class).setup();
		Waits.until(() -> "暂无反馈信息".equals(ShadowToast.getTextOfLatestToast()));

		// The proxy port is saved so the finally block can restore it and later tests reach the
		// service again.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // nothing listens: the web service is unreachable
		try {
			Robolectric.buildActivity(FeedBackActivity.class).setup();
			// Only the prefix is compared, since the message may carry more text after it.
			Waits.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取反馈失败"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
