/*
 * Covers the preferences screen, store-link fallbacks, empty ad containers, an interstitial that
 * never loads, and several custom views, each test on its own objects. Native graphics mode makes
 * Bitmap and Canvas draw real pixels, which the scrim and divider tests need for pixel and bounds
 * checks. Two tests change static state, MarketHelper.store and TextureLimits, and restore() puts
 * it back after every test so that test order does not matter. field() reads private fields by
 * reflection where a view has no getter for a parsed attribute or its drawable.
 */
package com.mivorio.dev137436.app256767;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrefsViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void restore() {
		// Reset because storeLinksOpenTheStoreOrItsWebPage and
		// maxTextureSizeLayoutRecordsTheLimitsOnce change these statics.
		MarketHelper.store = MarketHelper.Store.GOOGLE_PLAY;
		TextureLimits.maxWidth = 0;
		TextureLimits.maxHeight = 0;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass would not be found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void preferencesShowAndChangeTheDefaultPlayMode() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// Runs pending main-thread work so the preference fragment is attached before it is looked
		// up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals("Preferences", toolbar.getTitle().toString());
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Default play mode", mode.getTitle().toString());
		// The summary shows the current value, STREAM by default, and follows a setValue, as the
		// next lines check.
		assertEquals("STREAM", mode.getSummary().toString());

		mode.setValue(PlayMode.DOWNLOAD.name());
		assertEquals("DOWNLOAD", mode.getSummary().toString());
		// getDefaultPlayMode must read back the value the preference just stored.
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

		// The Up button must finish the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	private static void handle(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "viewer";
		info.activityInfo.name = "viewer.View";
		// Only this exact VIEW intent resolves; an intent for any other Uri finds no handler.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void storeLinksOpenTheStoreOrItsWebPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With activity checks on, starting an intent that nothing handles throws, so each store
		// link's fallback path runs.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		handle("market://details?id=com.mivorio.dev137436.app256767");
		handle("https://play.google.com/store/apps/dev?id=Mivorio");

		new Market41963().runIntent(activity);
		// The app link has a handler, so the store intent itself is started.
		assertEquals("market://details?id=com.mivorio.dev137436.app256767", shadowOf(activity).getNextStartedActivity().getDataString());
		// no app handles market://dev?..., so the web page opens
		new Market56789().runIntent(activity);
		assertEquals("https://play.google.com/store/apps/dev?id=Mivorio", shadowOf(activity).getNextStartedActivity().getDataString());

		// an Amazon build: a developer link names no app id
		MarketHelper.store = MarketHelper.Store.AMAZON;
		// Under the other store setting no activity starts and an error toast appears instead.
		new Market56789().runIntent(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(context.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	private void bind(String action, Class<?> service, android.os.IBinder binder) {
		// Maps the START intent for each service to the given binder, so the screen's bindService
		// calls connect without a real system.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev137436.app256767." + action, null, context, service), new android.content.ComponentName(context, service), binder);
	}

	@Test
	public void adContainersStayEmpty() {
		// the radio screen binds its two services, as the system would
		bind("audio.action.START", AudioService.class, Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
		bind("AudioCache.action.START", AudioCacheService.class, Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
		Radio28422 radio = Robolectric.buildActivity(Radio28422.class).setup().get();
		// After setup, the ad container holds no child views.
		assertEquals(0, ((ViewGroup) radio.findViewById(R.id.contentAdLayout)).getChildCount());
		YouTubeChannelActivity youtube = Robolectric.buildActivity(YouTubeChannelActivity.class).setup().get();
		assertEquals(0, ((ViewGroup) youtube.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	@Test
	public void failedInterstitialRunsThePendingActionAtOnce() {
		final int[] runs = new int[1];
		// An interstitial that never loads and can never be shown.
		InterstitialHelperBase failing = new InterstitialHelperBase() {
			@Override protected void load() { }
			@Override protected boolean isLoaded() { return false; }
			@Override protected RunTiming getRunTiming() { return RunTiming.RUN_ON_CLOSED; }
			@Override protected boolean canShow(Activity activity) { return false; }
			@Override protected boolean doShow(Activity activity) { return false; }
		};
		// show returns false and runs the pending action at once, exactly one time.
		assertFalse(failing.show(null, () -> runs[0]++));
		assertEquals(1, runs[0]);
		failing.onClosed();
		// A later onClosed does not run the action a second time.
		assertEquals(1, runs[0]);
	}

	@Test
	public void slidingPanelReadsItsDuration() throws Exception {
		SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
		// The duration attribute "500" is parsed into the private duration field as the int 500.
		assertEquals(500, field(panel, "duration"));
	}

	@Test
	public void tintableImageViewTintsFromColourAndStateList() {
		TintableImageView plain = new TintableImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000").build());
		// A plain colour becomes a SRC_IN colour filter in that colour.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

		TintableImageView stateful = new TintableImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
		android.content.res.ColorStateList list = context.getResources().getColorStateList(R.color.abc_primary_text_material_light, null);
		// With a colour state list, refreshDrawableState applies the default colour; disabling the
		// view switches the filter to the disabled state's colour.
		stateful.refreshDrawableState();
		assertEquals(new PorterDuffColorFilter(list.getDefaultColor(), PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
		stateful.setEnabled(false);
		int disabled = list.getColorForState(new int[] { -android.R.attr.state_enabled }, 0);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
	}

	@Test
	public void scrimInsetsLayoutsPaintTheirScrimOverInsets() {
		android.util.AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
		ViewGroup[] layouts = { new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs) };
		for (ViewGroup layout : layouts) {
			// Insets of 10 at the top and 20 at the bottom must be consumed by every layout.
			assertTrue(layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build()).isConsumed());
			// Drawing must be enabled, or the scrim would never be painted.
			assertFalse(layout.willNotDraw());
			layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 100, 100);
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			layout.draw(new Canvas(bitmap));
			String name = layout.getClass().getSimpleName();
			// y 5 lies in the 10 px top inset, y 50 in the uncovered middle, and y 90 in the
			// bottom inset (80 to 100).
			assertEquals(name, Color.RED, bitmap.getPixel(50, 5));
			assertEquals(name, 0, bitmap.getPixel(50, 50));
			assertEquals(name, Color.RED, bitmap.getPixel(50, 90));
		}
	}

	/**
	 * Records what a nested-scrolling child offers it, in three counters.
	 */
	static class NestedParent extends FrameLayout {
		int preScrolled;
		int scrolled;
		int unscrolled;

		NestedParent(Context context) {
			super(context);
		}

		@Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }

		// takes upward drags only
		@Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			// Consumes every positive dy in full, so the child scrolls none of it.
			if (dy > 0) {
				preScrolled += dy;
				consumed[1] = dy;
			}
		}

		@Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			// Adds up what the child reports as scrolled and as left over.
			scrolled += dyConsumed;
			unscrolled += dyUnconsumed;
		}
	}

	@Test
	public void nestedScrollWebViewHandsADragToItsParent() {
		NestedParent parent = new NestedParent(context);
		NestedScrollWebView web = new NestedScrollWebView(context, Robolectric.buildAttributeSet().build());
		parent.addView(web);
		// A touch down must begin a nested scroll with the parent.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
		assertTrue(web.hasNestedScrollingParent());
		// Moving the finger from y 500 to 480 gives dy 20, which the parent takes entirely in
		// pre-scroll.
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 480, 0));
		assertEquals(20, parent.preScrolled);
		// a downward drag at the top: the view scrolls by nothing and hands the parent the rest
		web.onTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, 10, 500, 0));
		assertEquals(0, parent.scrolled);
		assertEquals(-20, parent.unscrolled);
		// Lifting the finger ends the nested scroll.
		web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 500, 0));
		assertFalse(web.hasNestedScrollingParent());
	}

	@Test
	public void scrollingTextViewStaysFocused() {
		ScrollingTextView text = new ScrollingTextView(context, Robolectric.buildAttributeSet().build());
		// Neither a lost focus nor a lost window focus clears isFocused.
		text.onFocusChanged(false, View.FOCUS_DOWN, null);
		text.onWindowFocusChanged(false);
		assertTrue(text.isFocused());
	}

	@Test
	public void maxTextureSizeLayoutRecordsTheLimitsOnce() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build());
		assertFalse(layout.willNotDraw());
		// A canvas stub that reports hardware acceleration and fixed maximum bitmap sizes.
		layout.onDraw(new Canvas() {
			@Override public boolean isHardwareAccelerated() { return true; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 8192; }
		});
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(8192, TextureLimits.maxHeight);
		// After recording the limits the layout stops drawing, so onDraw records them only once.
		assertTrue(layout.willNotDraw());
	}

	/**
	 * Exposes the selection flag that the divider decoration reads.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
		boolean selected;

		Holder(View view) {
			super(view);
		}

		@Override public boolean isSelected() { return selected; }
	}

	@Test
	public void selectiveDividerOffsetsAndDrawsOnlyBeforeSelectedHolders() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<Holder>() {
			@Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
				TextView row = new TextView(parent.getContext());
				row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
				return new Holder(row);
			}

			// Only position 2 is selected.
			@Override public void onBindViewHolder(Holder holder, int position) { holder.selected = position == 2; }

			@Override public int getItemCount() { return 4; }
		});
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, Robolectric.buildAttributeSet().build(), LinearLayoutManager.VERTICAL);
		list.addItemDecoration(decoration);
		list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 100, 400);

		// The private divider drawable, read so its height and bounds can be checked.
		Drawable divider = (Drawable) field(decoration, "divider");
		int space = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		RecyclerView.LayoutManager manager = list.getLayoutManager();
		// Expected top offsets: none for item 0, one spacing for item 1, spacing plus divider
		// height for selected item 2, and none for item 3; only the last item gets a bottom
		// spacing.
		int[] tops = { 0, space, space + divider.getIntrinsicHeight(), 0 };
		for (int i = 0; i < 4; i++) {
			assertEquals("top of " + i, tops[i], manager.getTopDecorationHeight(list.getChildAt(i)));
			assertEquals("bottom of " + i, i == 3 ? space : 0, manager.getBottomDecorationHeight(list.getChildAt(i)));
		}

		// Drawing runs the decoration's draw step, which sets the divider's bounds.
		list.draw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
		// in the gap reserved above the item, not under its content
		assertEquals(list.getChildAt(2).getTop(), divider.getBounds().bottom);
	}

	@Test
	public void animationStarterStartsUnlessTheViewIsGone() {
		View shown = new View(context);
		AlphaAnimation fade = new AlphaAnimation(1f, 0f);
		// A visible view gets the animation started on it.
		new AnimationStarter(shown, fade).run();
		assertSame(fade, shown.getAnimation());

		View gone = new View(context);
		gone.setVisibility(View.GONE);
		// A GONE view is left without any animation.
		new AnimationStarter(gone, new AlphaAnimation(1f, 0f)).run();
		assertNull(gone.getAnimation());
	}
}
