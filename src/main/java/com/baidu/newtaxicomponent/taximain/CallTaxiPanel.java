/*
 * Runs the main call-taxi panel on top of a map page: it binds the panel's buttons, keeps the
 * map-centre bubble labelled with a reverse-geocoded address, records voice requests while the
 * sound button is held, and fetches and draws nearby taxis. Control enters through bindViews,
 * which must run before any text, count or recording method can touch a view; until then the
 * view-based methods return early or keep nothing. The map centre, nearby-taxi data and geo
 * address live in the shared TaxiUserInfo singleton, so other pages see what this panel writes
 * there. Network replies come back through the inner handler classes, which update that shared
 * state and then refresh this panel's views.
 */
package com.baidu.newtaxicomponent.taximain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.EncodeDecode.SpeechDecoder;
import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.NewSearchCallback;
import com.baidu.mapframework.api.SearchResponce;
import com.baidu.mapframework.common.mapview.MapViewConfig.PositionStatus;
import com.baidu.newtaxicomponent.TaxiDialog;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.http.JsonResponseHandler;
import com.baidu.newtaxicomponent.http.RequestParams;
import com.baidu.newtaxicomponent.login.LoginManager;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.state.RecordablePage;
import com.baidu.newtaxicomponent.state.holder.PlaceholderPageState;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.models.ActivityInfo;
import com.baidu.newtaxicomponent.models.NearbyInfo;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.models.TaxiInfo;
import com.baidu.newtaxicomponent.network.ApiUrls;
import com.baidu.newtaxicomponent.network.RequestFactory;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.reservation.ReservationPage;
import com.baidu.newtaxicomponent.taxisetting.TaxiMorePage;
import com.baidu.newtaxicomponent.taxitextinput.TextInputPage;
import com.baidu.newtaxicomponent.taxitextinput.TextInputSugPage;
import com.baidu.newtaxicomponent.taxitextinput.TextInputSugPageFromCenterBubble;
import com.baidu.platform.comapi.basestruct.Point;
import com.baidu.platform.comjni.tools.AppTools;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallTaxiPanel implements RecordablePage<PlaceholderPageState<?>>,TaxiPageLifecycle {

	/**
	 * Owning page; supplies the activity, map view, dialogs and back navigation, and is used by
	 * almost every method here.
	 */
	private TaxiPage taxiPage;
	
	private View calltaxiView;
	
	private TextView inputSoundTextView;

	/**
	 * Only ever cleared in onResume; nothing in this class sets it to true.
	 */
	private boolean resumePending = false;
	
	/**
	 * Current voice-recording countdown; set to null when it runs to the end, so ACTION_UP can
	 * tell a timed-out recording apart from a live one.
	 */
	RecordCountDownTimer recordTimer;
	
	public LinearLayout mapCenterLayout;
	TextView mapCenterUpText;
	TextView mapCenterDownText;
	ProgressBar refreshProgressBar;
	
	private View mapCenterBubble;
	/**
	 * Full, untruncated top-bubble text, kept so bindViews can put it back when the views are
	 * bound again.
	 */
	private String bubbleText = "";
	private String addressText = "";
	/**
	 * Surrounding POIs from the last reverse-geocode reply; cleared at the start of every parse
	 * and handed to the bubble's suggestion page.
	 */
	ArrayList<ReGeoPoiInfo> regeoPois = new ArrayList<ReGeoPoiInfo>();
	private ImageView soundRecordRing;
	
	/**
	 * Map centre seen at the previous check of message 101; together with lastLongitude it detects
	 * when the map has stopped moving.
	 */
	public double lastLatitude;
	
	public double lastLongitude;
	
	/**
	 * Handles message 101 as a debounce: if the centre differs from the one stored at the last
	 * check, it stores the new centre and re-checks in 200 ms; only when two checks 200 ms apart
	 * see the same centre does it geocode.
	 */
	public Handler locationHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				double currentLat = taxiPage.mapView.getMapCenter().getLatitude();
				double currentLng = taxiPage.mapView.getMapCenter().getLongitude();
				setUpText("正在搜索...");
				// Exact equality on doubles, so any movement at all, however small, delays the
				// lookup by another 200 ms.
				if (lastLatitude == currentLat && lastLongitude == currentLng) {
					
					
					// One point comes from the user's stored location, the other from the map
					// centre; both are cast to int before the distance call.
					Point locPoint = new Point();
					locPoint.x = (int) TaxiUserInfo.getInstance().getMocLat();
					locPoint.y = (int) TaxiUserInfo.getInstance().getMocLng();
					
					Point currentPoint = new Point();
					currentPoint.x = (int) currentLat;
					currentPoint.y = (int) currentLng;
					double distace = AppTools.getDistanceByMc(locPoint, currentPoint);
					
					
					// Direction 1 plays the drop-back animation, the pair of the lift done by
					// direction 0.
					animateMapCenter(1);
					reverseGeocodeAt((int) currentLng, (int) currentLat);
					// The lookup runs whatever the distance; a distance above 3000 only adds the
					// toast.
					if(distace > 3000){
						APIProxy.res().toast(R.string.taxi_exceed_max_distance);
					}
				} else {
					// Scheduled before the stored centre is updated; the next run compares against
					// the values written just below.
					sendEmptyMessageDelayed(101, 200);
					lastLatitude = currentLat;
					lastLongitude = currentLng;
				}
				break;
				default:
					break;
			}
		}
		
	};
	
	
	
	public CallTaxiPanel(TaxiPage taxiPage) {
		this.taxiPage = taxiPage;
	}
	
	public void setMapCenterVisible(boolean visible) {
		if (mapCenterLayout != null) {
			if (visible) {
				mapCenterLayout.setVisibility(View.VISIBLE);
			} else {
				mapCenterLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Asynchronous; on success the JSON goes to parseReGeoResult, and an error reply is ignored,
	 * so the bubble keeps whatever text it had.
	 */
	public void reverseGeocodeAt(int lng,int lat) {
		
		APIProxy.newSearch().reverseGeoCode(lng, lat, new NewSearchCallback() {
            
            @Override
            public void onSuccessResponce(SearchResponce response) {
                parseReGeoResult(response.json);
            }
            
            @Override
            public void onErrorResponce(SearchResponce response) {
            }
        });
	}
	
	/**
	 * Direction 0 lifts the centre marker 10 px and leaves it there through fillAfter; direction 1
	 * moves it 10 px down and clears the animation when it ends. Any other value does nothing.
	 */
	public void animateMapCenter(int dircection) {
		if (mapCenterLayout != null) {
			
			if (dircection == 0) {
				TranslateAnimation translateAnimation =  
						 new TranslateAnimation(0, 0, 0, -10);
				translateAnimation.setDuration(100);
				translateAnimation.setFillAfter(true);
				mapCenterLayout.startAnimation(translateAnimation);
			} else if (dircection == 1) {
				TranslateAnimation translateAnimation =  
						 new TranslateAnimation(0, 0, 0, 10);
				translateAnimation.setDuration(100);
				translateAnimation.setFillAfter(true);
				mapCenterLayout.startAnimation(translateAnimation);
				translateAnimation.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mapCenterLayout.clearAnimation();
					}
				});
			}	
		}
	}
	
	/**
	 * A null string is ignored. Because the list is cleared first, a JSONException part-way
	 * through the POI array leaves only the POIs read before it, and the top text is then left
	 * unchanged.
	 */
	public void parseReGeoResult(String json) {
		if (json != null) {
			try {
				regeoPois.clear();
				JSONObject jsonObject = new JSONObject(json);
				JSONObject addrDetail = jsonObject.optJSONObject("addr_detail");
				
				if (addrDetail != null) {
					// optString yields an empty string for a missing key, so absent parts just
					// drop out of the joined address.
					setDownText(addrDetail.optString("city") +
							addrDetail.optString("district") +
							addrDetail.optString("street") +
							addrDetail.optString("street_number"));
				}
				
				JSONArray poiArray = jsonObject.optJSONArray("surround_poi");
				if (poiArray != null) {
					for (int i = 0; i < poiArray.length(); i++) {
						JSONObject object = (JSONObject) poiArray.get(i);
						ReGeoPoiInfo info = new ReGeoPoiInfo();
						info.setName(object.optString("name"));
						info.setAddr(object.optString("addr"));
						regeoPois.add(info);
					}
				}
				// The first POI names both the bubble ("near X") and the start address that later
				// shortcut and text-input launches read through getAddressForGeo.
				if (regeoPois.size() != 0) {

					setUpText("在"+regeoPois.get(0).getName()+"附近");
					TaxiUserInfo.getInstance().setAddressForGeo(
							regeoPois.get(0).getName());
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getAddressText() {
		return addressText;
	}

	/**
	 * Order matters: calltaxiView and the two bubble text views must be found before setDownText,
	 * setUpText and updateNearbyCount run, because each of those returns early while its view is
	 * still null.
	 */
	public void bindViews(View container) {
		if (container == null) {
			DebugLog.logError("CallTaxi", "container = null");
			return;
		}
		calltaxiView = container.findViewById(R.id.taxi_main_calltaxi);
		
		View backImageView = calltaxiView.findViewById(R.id.taxi_calltaxi_back_imageview);
		View moreImageView = calltaxiView.findViewById(R.id.taxi_calltaxi_more_imageview);
		View locationImageView = calltaxiView.findViewById(R.id.taxi_calltaxi_location_imageview);
		
		View shortcutsCommonuseImageView = calltaxiView.findViewById(R.id.taxi_calltaxi_shortcuts_commonuse_imageview);
		View shortcutsHomeImageView = calltaxiView.findViewById(R.id.taxi_calltaxi_shortcuts_home_imageview);
		
		
		View inputtextImageView = calltaxiView.findViewById(R.id.taxi_calltaxi_inputtext_imageview);
		View reservationTextView = calltaxiView.findViewById(R.id.taxi_calltaxi_reservation_textview);
		inputSoundTextView = (TextView) calltaxiView.findViewById(R.id.taxi_calltaxi_inputsound_textview);
		
		mapCenterLayout= (LinearLayout) calltaxiView.findViewById(R.id.taxi_mapcenter_layout);
		
		mapCenterUpText = (TextView) mapCenterLayout.findViewById(R.id.taxi_mapcenter_uptext);
		mapCenterDownText = (TextView) mapCenterLayout.findViewById(R.id.taxi_mapcenter_downtext);
		ImageView refreshNearbyImageView = (ImageView) calltaxiView.findViewById(R.id.taxi_refresh_nearby_taxi_btn);
		refreshProgressBar = (ProgressBar) calltaxiView.findViewById(R.id.taxi_refresh_nearby_taxi_progressbar);
		// The spinner appears at once; it is hidden again in onResult or showNearbyError. An early
		// return in requestNearbyTaxi leaves it showing.
		refreshNearbyImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestNearbyTaxi();
				refreshProgressBar.setVisibility(View.VISIBLE);
			}
		});
		// Puts back the last address stored by setDownText, which is already cut to 10 characters.
		setDownText(getAddressText());
		mapCenterBubble = mapCenterLayout.findViewById(R.id.taxi_mapcenter_bubble);
		if (TextUtils.isEmpty(bubbleText)) {
			// setUpText ignores an empty string, so this leaves whatever text the layout already
			// holds.
			setUpText("");
		} else {
			setUpText(bubbleText);
		}
		
		mapCenterBubble.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands the current POI list to the suggestion page so the user can pick one of
				// the nearby places.
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("key_regeo_result", regeoPois);
				
				APIProxy.navi().navigateTo(
                        TextInputSugPageFromCenterBubble.class, bundle);
				

				TaxiUtils.reportStat("1");
			}
		});
		
		
		updateNearbyCount();
		
		final View tipTextView = calltaxiView.findViewById(R.id.taxi_calltaxi_inputsound_tip_textview);
		// A null activity counts as dismissed, so the tip is hidden when no activity is attached.
		if (isSoundTipDismissed()) {
			tipTextView.setVisibility(View.GONE);
		}
		
		soundRecordRing = (ImageView) calltaxiView.findViewById(R.id.taxi_soundrecord_anim_ring);
		
		backImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				taxiPage.goBack();
			}
		});
		
		moreImageView.setOnClickListener(new OnClickListener() {
			// Not read anywhere in this listener.
			private int clickCount = 0;
			
			@Override
			public void onClick(View v) {
				TaxiUtils.reportStat("7");
				// The callback opens the settings page whatever errno or interrupted it receives.
				LoginManager.getInstance().login(taxiPage, CallTaxiPanel.this,
						new LoginManager.LoginCallback() {

							@Override
							public void onResult(int errno, boolean interrupted) {
								APIProxy.navi().navigateTo(
										TaxiMorePage.class, null);

							}
						});
			}
		});
		
		locationImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TaxiMapController.getInstance().moveToUserLocation();
				
				TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
				// Geocoding goes through the page's searchView, not through this panel's own
				// reverseGeocodeAt, and is skipped when that view is null.
				if (taxiPage.searchView != null) {
					taxiPage.searchView.setUpText("正在搜索...");
					taxiPage.searchView.reverseGeocodeAt((int)userInfo.getMocLng(), (int)userInfo.getMocLat());
				}
				
				APIProxy.map().setMapPositionStatus(
						PositionStatus.FOLLOWING);
			}
		});
		
		shortcutsCommonuseImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TaxiUtils.reportStat("5");
				// With a saved address the text-input page opens already filled with from and to;
				// without one, the suggestion page opens so the user can pick an address, told
				// only which shortcut launched it.
				if (hasCommonUseAddress()) {
					Bundle bundle = new Bundle();
					String goWhere = getCommonUseAddress();
					putShortcutArgs(bundle, "who_launch_page_shortcuts_commonuse", goWhere);
					launchTextInput(bundle);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("who_launch_page", "who_launch_page_shortcuts_commonuse");
					launchTextInputSug(bundle);
				}
			}
		});
		
		shortcutsHomeImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TaxiUtils.reportStat("4");
				if (hasHomeAddress()) {
					Bundle bundle = new Bundle();
					String goWhere = getHomeAddress();
					putShortcutArgs(bundle, "who_launch_page_shortcuts_home", goWhere);
					launchTextInput(bundle);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("who_launch_page", "who_launch_page_shortcuts_home");
					launchTextInputSug(bundle);
				}
				
			}
		});
		
		
		inputtextImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TaxiUtils.reportStat("2");
				Bundle bundle = new Bundle();
				// Only the start address is passed; the destination is left for the user to type.
				bundle.putString("key_start_addr", TaxiUserInfo.getInstance().getAddressForGeo());
				launchTextInput(bundle);
			}
		});
		
		reservationTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TaxiUtils.reportStat("6");
				launchReservation(null);
				
			}
		});
		
		// Setting a click listener makes the view clickable, so the view's own touch handling
		// consumes ACTION_DOWN and the touch listener below, which returns false, still gets
		// ACTION_UP and ACTION_CANCEL.
		inputSoundTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		inputSoundTextView.setOnTouchListener(new OnTouchListener() {
			// Time of the press that started a recording, or 0 when no recording started;
			// ACTION_UP uses it to measure length and to skip the pending UI.
			private long downTime = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				SpeechDecoder proxy = SpeechDecoder.getInstance(APIProxy.res()
						.getBaseActivity());
				switch (action) {
				// 当监听到手指按下时，开始录音
				case MotionEvent.ACTION_DOWN: {
					TaxiUtils.reportStat("3");

					// This writes the sound-tip preference to true, so later calls to bindViews
					// hide the tip.
					setRecordingMode(true);
					tipTextView.setVisibility(View.GONE);
					// Without permission the press stops here: no timer, no recording, and
					// downTime is cleared.
					if (!hasRecordPermission()) {
						APIProxy.res().toast(
								R.string.taxi_recordaudio_granted_permission);
						// Clearing it makes the later ACTION_UP neither show the too-short dialog
						// nor the pending UI: e.g. up at time 1,700,000,000,000 ms minus 0 is far
						// above 2000, and the downTime check then fails.
						downTime = 0;
						break;
					}

					// 声音识别录制计时器
					recordTimer = new RecordCountDownTimer(
							20000L,
							1000L);
					recordTimer.start();

					// 声音识别开始界面
					inputSoundTextView.setText(taxiPage
							.getText(R.string.taxi_released_calltaxi));
					hideInputSoundTip();
					setRecordingVisibility(View.VISIBLE);

					downTime = System.currentTimeMillis();
					// 开始录音
					try {
						proxy.start();
					} catch (Exception e) {
						e.printStackTrace();
						APIProxy.res().toast("录音初始化失败，请使用文本叫车");
						recordTimer.cancel();
						setRecordingVisibility(View.GONE);
						// Same reset as the no-permission case, so ACTION_UP after a failed start
						// does nothing beyond restoring the button.
						downTime = 0;
					}

					break;
				}

				// 当监听到手指弹起时，停止录音
				case MotionEvent.ACTION_UP: {
					// 声音识别停止计时器
					if (recordTimer != null) {
						recordTimer.cancel();
					}

					// 语音识别结束界面
					inputSoundTextView
							.setText(taxiPage
									.getText(R.string.taxi_pressed_calltaxi));
					setRecordingVisibility(View.GONE);
					resetTipText();

					proxy.stop();

					// 判断录音时间
					long eventUpTime = System.currentTimeMillis();
					// A hold under two seconds, e.g. down at 10,000 ms and up at 11,500 ms (1,500
					// ms), shows the too-short dialog and the recording is not used.
					if (eventUpTime - downTime < 2000L) {
						TaxiDialog taxiDialog = new TaxiDialog(taxiPage
								.getActivity(), R.string.taxi_tip,
								R.string.taxi_record_too_short);
						taxiDialog.show();
					} else if (downTime != 0 && recordTimer != null) {
						taxiPage.showPendingUi();
					}
					break;
				}
				// Same cleanup as ACTION_UP but without the length check or the pending UI, so a
				// cancelled gesture never submits the recording.
				case MotionEvent.ACTION_CANCEL:
					if (recordTimer != null) {
						recordTimer.cancel();
					}
					inputSoundTextView
							.setText(taxiPage
									.getText(R.string.taxi_pressed_calltaxi));
					setRecordingVisibility(View.GONE);
					resetTipText();

					proxy.stop();
					break;
				}
				return false;
			}
		});

	}
	
	/**
	 * Spins the ring once every 1500 ms around its centre; a repeat count of 100 gives 101 turns,
	 * about 151 seconds, longer than the 20-second recording limit, and stopRecordAnimation clears
	 * it earlier.
	 */
	private void startRecordAnimation() {
		Animation an = new RotateAnimation(0f, 360f, Animation.RESTART, 0.5f,
				Animation.RESTART, 0.5f);
		an.setInterpolator(new LinearInterpolator());
		an.setRepeatCount(100);
		an.setFillAfter(true);
		an.setDuration(1500);

		soundRecordRing.startAnimation(an);
	}

	private void stopRecordAnimation() {

		soundRecordRing.clearAnimation();
	}
	
	/**
	 * Shows at most 10 characters plus "..." but stores the full string: a 14-character name shows
	 * its first 10 characters and bubbleText keeps all 14. An empty string is ignored, a null one
	 * throws on length(), and nothing is stored while the view is unbound.
	 */
	public void setUpText(String str) {
		if (mapCenterUpText != null) {
			if (str.length() == 0) {
				return;
			}
			String strBubble = str;
			if (str.length() > 10) {
				strBubble = str.substring(0, 10) + "...";
			}
			mapCenterUpText.setText(strBubble);
			bubbleText = str;
		}
	}
	
	/**
	 * Unlike setUpText, the truncated text is what gets stored, so addressText never holds more
	 * than 13 characters.
	 */
	public void setDownText(String str) {

		if (mapCenterDownText != null) {
			if (str.length() == 0) {
				return;
			}
			if (str.length() > 10) {
				str = str.substring(0, 10) + "...";
			}
			mapCenterDownText.setText(str);
			addressText = str;
		}
	}
	
	
	@Override
	public void onResume() {
		DebugLog.logDebug("tester01", "onResume");
		if (resumePending) {
			resumePending = false;
		}
	}
	
	/**
	 * Checks RECORD_AUDIO against this process or its caller; requires the page to have an
	 * activity, since getActivity() is dereferenced directly.
	 */
	private boolean hasRecordPermission() {
		String permission = "android.permission.RECORD_AUDIO";
		int res = taxiPage.getActivity().checkCallingOrSelfPermission(permission);
		return res == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Reads the shared nearby info rather than a reply, so it can be called from bindViews as well
	 * as after a fetch; no info shows a count of zero.
	 */
	public void updateNearbyCount() {
		if (calltaxiView == null) {
			return;
		}
		NearbyInfo nearbyInfo = TaxiUserInfo.getInstance().getNearbyInfo();
		
		TextView taxiNumTextView = (TextView) calltaxiView.findViewById(R.id.taxi_number_textview);
		if (nearbyInfo == null) {
			taxiNumTextView.setText("您附近3公里有0辆出租车");
		} else if (!TextUtils.isEmpty(nearbyInfo.getTaxiNum() + "")){
			taxiNumTextView.setText("您附近3公里有" + nearbyInfo.getTaxiNum() + "辆出租车");
		}
	}
	
	/**
	 * Fills the extras the text-input page reads for a shortcut launch: a marker, the launching
	 * shortcut, the current geo address as start and the saved address as destination. A null
	 * bundle is left alone.
	 */
	public static void putShortcutArgs(Bundle bundle, String whoLancherPage, String goWhereText) {
		if (bundle == null) {
			return;
		}
		bundle.putString("shortcuts_calltaxi", "shortcuts_calltaxi");
		bundle.putString("who_launch_page", whoLancherPage);
		
		bundle.putString("taxi_from_where_text", TaxiUserInfo.getInstance().getAddressForGeo());

		bundle.putString("taxi_go_where_text", goWhereText);
	}
	
	/**
	 * The four address helpers return false or an empty string when the page has no activity, so a
	 * shortcut click then takes the suggestion-page path.
	 */
	private boolean hasCommonUseAddress() {
		FragmentActivity activity = taxiPage.getActivity();
		if (activity == null) {
			return false;
		}
		return TaxiPrefs.hasCommonUseShortcut(activity);
	}
	
	private String getCommonUseAddress() {
		FragmentActivity activity = taxiPage.getActivity();
		if (activity == null) {
			return "";
		}
		return TaxiPrefs.getCommonUseShortcut(activity);
	}
	
	private boolean hasHomeAddress() {
		FragmentActivity activity = taxiPage.getActivity();
		if (activity == null) {
			return false;
		}
		return TaxiPrefs.hasHomeShortcut(activity);
	}
	
	private String getHomeAddress() {
		FragmentActivity activity = taxiPage.getActivity();
		if (activity == null) {
			return "";
		}
		return TaxiPrefs.getHomeShortcut(activity);
	}
	

	private boolean isSoundTipDismissed() {
		if (taxiPage.getActivity() == null) {
			return true;
		} else {
			return TaxiPrefs.isSoundTipShown(taxiPage
					.getActivity());
		}
	}
	
	/**
	 * Despite the name, this only writes the sound-tip preference; ACTION_DOWN passes true, which
	 * isSoundTipDismissed later reads back.
	 */
	private void setRecordingMode(boolean flag) {
		if (taxiPage.getActivity() != null) {
			TaxiPrefs.setSoundTipShown(taxiPage
					.getActivity(), flag);
		}
	}
	
	/**
	 * Restores the default tip after onTick replaced it with a countdown.
	 */
	private void resetTipText() {
		final TextView tipTextView = (TextView)calltaxiView.findViewById(R.id.taxi_calltaxi_tip_textview);
		tipTextView.setText(R.string.taxi_calltaxi_tip);
	}
	
	/**
	 * Drives the recording limit and the last-seconds countdown text; it runs on the thread that
	 * started it, here the UI thread inside the touch handler.
	 */
	private class RecordCountDownTimer extends CountDownTimer {
		public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			resetTipText();
			
			// 录音结束
			SpeechDecoder.getInstance(APIProxy.res().getBaseActivity()).stop();

			recordTimer = null;
			taxiPage.showPendingUi();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The countdown appears only in the last five-odd seconds; integer division rounds
			// down, so 5,400 ms left shows 5 and 900 ms left shows 0.
			if (millisUntilFinished < 6000L) {
				final TextView tipTextView = (TextView)calltaxiView.findViewById(R.id.taxi_calltaxi_tip_textview);
				int second = (int) (millisUntilFinished / 1000);
				String text = "还剩" + second + "秒";
				tipTextView.setText(text);
			}
		}
	}
	
	@Override
	public void onPause() {
		// 退出录音
		if (recordTimer != null) {
			recordTimer.cancel();
		}
		SpeechDecoder.getInstance(APIProxy.res().getBaseActivity()).stop();
	}
	
	/**
	 * Returns false for every back request; the panel takes no action of its own.
	 */
	@Override
	public boolean handleBack(Bundle args) {


		return false;
		
	}

	@Override
	public void show() {
		if (calltaxiView != null) {
			calltaxiView.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void hide() {
		if (calltaxiView != null) {
			calltaxiView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getPageType() {
		return 1;
	}
	
	private void hideInputSoundTip() {
		if (calltaxiView == null) {
			DebugLog.logError("CallTaxi", "hideInputSoundTip() mCalltaxiView is null");
			return;
		}
		final View tipTextView = calltaxiView.findViewById(R.id.taxi_calltaxi_inputsound_tip_textview);
		tipTextView.setVisibility(View.GONE);
	}
	
	/**
	 * Keeps the recording overlay and the ring animation in step: VISIBLE starts the spin, any
	 * other value stops it.
	 */
	private void setRecordingVisibility(int visibility) {
		View linearLayout = calltaxiView.findViewById(R.id.taxi_sound_recording_linearlayout);
		linearLayout.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			startRecordAnimation();
		} else {
			stopRecordAnimation();
		}
		
	}
	
	
	private void launchTextInputSug(Bundle bundle) {
		APIProxy.navi().navigateTo(TextInputSugPage.class, bundle);
	}
	
	private void launchTextInput(Bundle bundle) {
		APIProxy.navi().navigateTo(TextInputPage.class, bundle);
	}
	
	private void launchReservation(Bundle bundle) {
		APIProxy.navi().navigateTo(ReservationPage.class, bundle);
	}
	
	
	/**
	 * Does nothing unless the shared UI state is 1. Checks network first and location second; each
	 * failure shows a dialog and returns before any request is sent.
	 */
	public void requestNearbyTaxi(){
		
		if(null != taxiPage){
			TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
			int uiState = userInfo.getUserUiState();
			if (uiState != 1) {
				return;
			}
			
			//检查网络是否可用
			if(!APIProxy.sys().isNetworkAvailable()){
				// The OK button dismisses the dialog and then leaves the page.
				final TaxiDialog taxiDialog = new TaxiDialog(
						taxiPage
								.getActivity(),
						R.string.taxi_network_error,
						R.string.taxi_network_unavailable);
				taxiDialog
						.setOkClickListener(new OnClickListener() {
							public void onClick(View v) {
								taxiDialog
										.dismiss();
								taxiPage.goBack();
							}
						});
				taxiDialog.show();
				return;
			}			
			
			NearbyTaxiHandler nearbyTaxiHandler = new NearbyTaxiHandler();
			double lng = userInfo.getMocLng();
			double lat = userInfo.getMocLat();
			String cityId = userInfo.getCityId();
			
			//若经纬度或cityid为空
			if (!isValidLocation(lng, lat, cityId)) {
				showServerError(taxiPage.getResources().getString(R.string.locaton_param_not_valid));
				return;
			}
			
			sendNearbyRequest(String.valueOf(lng), String.valueOf(lat), cityId, nearbyTaxiHandler);
			
		}
	}
	
	/**
	 * Rejects only the case where both coordinates are exactly 0 or the city id equals the empty
	 * string; e.g. lng 0 with lat 5 passes.
	 */
	private boolean isValidLocation(double lng, double lat, String cityId) {
		return !((lng == 0 && lat == 0) || TextUtils.equals("", cityId));
	}
	
	/**
	 * Receives the nearby-taxi reply and routes it: no parsable error block gives the generic
	 * error, a nonzero errno gives a mapped message that leaves the page, and errno 0 parses the
	 * taxis and calls onResult.
	 */
	class NearbyTaxiHandler extends JsonResponseHandler implements ResultCallback<NearbyInfo> {

		@Override
		public void onSuccess(int statusCode, Header[] headers, 
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DebugLog.logError("tester02", "nearby:" + response.toString());
			ServerError serverError = ServerError.fromJson(response);
			if (serverError == null) {
				showNearbyError();
			} else if (serverError.getErrno() != 0) {
				String info = ServerError.getTaxiOrderErrorMessage(serverError.getErrno());
				showServerError(info);
			} else {				
				NearbyInfo nearbyInfo = NearbyInfo.createFromJson(response);
				onResult(nearbyInfo);		
			}	
		}
		
		@Override
		public void onStatusCode(int statusCode) {
		
		}

		@Override
		public void onFailure(Throwable error, JSONObject errorResponse) {

			showNearbyError();
			
		}
		
		@Override
		public void onFailure(Throwable error, JSONArray errorResponse) {

			showNearbyError();
			
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			showNearbyError();
		}
		
		@Override
		public void onFinish() {
			taxiPage.dismissProgressDialog();
			super.onFinish();
		}

		@Override
		public void onResult(NearbyInfo nearbyInfo) {
			TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
			userInfo.setNearbyInfo(nearbyInfo);
			ArrayList<TaxiInfo> nearbyTaxiList  = nearbyInfo.getNearbyTaxis();
			TaxiMapController.getInstance().showNearbyTaxis(nearbyTaxiList);
			updateNearbyCount();
			refreshProgressBar.setVisibility(View.GONE);
		}
	    
	}
	
	/**
	 * Server errors end the page: without an activity it toasts and goes back, otherwise the
	 * dialog's OK goes back and then dismisses.
	 */
	private void showServerError(final String info) {
		if (taxiPage != null) {
			final Activity activity = taxiPage.getActivity();
			if (activity == null) {
				APIProxy.res().toast(info);
				taxiPage.goBack();
			} else {
				String title = activity.getString(R.string.taxi_server_error);
				final TaxiDialog taxiDialog = new TaxiDialog(activity, title, info);
				taxiDialog.setOkClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						taxiPage.goBack();
						taxiDialog.dismiss();
					}
				});
				taxiDialog.show();
			}
		}
	}
	
	/**
	 * Unlike showServerError, OK only dismisses, so the user stays on the panel and can refresh
	 * again; the refresh spinner is hidden here.
	 */
	private void showNearbyError() {
		if (taxiPage != null) {
			final Activity activity = taxiPage.getActivity();
			final TaxiDialog taxiDialog = new TaxiDialog(activity, R.string.taxi_server_error, R.string.taxi_third_server_error);
			taxiDialog.setOkClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					taxiDialog.dismiss();
				}
			});
			taxiDialog.show();
			if (refreshProgressBar != null) {
				refreshProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The cancelable loading dialog appears only when the client call returned a client;
	 * cancelling it cancels that client's requests for the activity, allowing interruption.
	 */
	private void sendNearbyRequest(String lng, String lat, String cityId, 
			NearbyTaxiHandler jsonHttpResponseHandler) {
		RequestParams requestParams = RequestFactory.nearbyParams(lng, lat, cityId);
		String url = ApiUrls.getNearbyUrl();
		final AsyncHttpClient asyncHttpClient = TaxiApi.getInstance().sendRequest(url, requestParams, jsonHttpResponseHandler);
		if(asyncHttpClient != null && taxiPage != null){
			taxiPage.showProgressCancelable(R.string.taxi_loading_taxiinfo, new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					Activity activity = taxiPage.getActivity();
					if (activity != null){
						asyncHttpClient.cancelRequests(activity, true);
					}
				}
			});
		}
	}
	
	/**
	 * 活动信息回调
	 */
	public class ActivityInfoHandler extends JsonResponseHandler {

		/**
		 * Stores the parsed info in the shared singleton, even when it is null, before touching
		 * any view, so the data is kept even if the panel was never bound.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {

			super.onSuccess(statusCode, headers, response);
			
			final ActivityInfo activityInfo = ActivityInfo.fromJSON(response);
			TaxiUserInfo.getInstance().setActivityInfo(activityInfo);
			if (calltaxiView != null) {
				final TextView settingTipTextView = (TextView) calltaxiView
						.findViewById(R.id.taxi_setting_tip_textview);
				// Non-empty setting text is written into the tip view; a null info or empty text
				// hides it.
				if (activityInfo != null) {
					String settingText = activityInfo.getSettingText();
					if (settingText == null || settingText.length() == 0) {
						settingTipTextView.setVisibility(View.GONE);
					} else {
						settingTipTextView.setText(settingText);
						settingTipTextView.setVisibility(View.GONE);
					}
					
				} else {
					settingTipTextView.setVisibility(View.GONE);
				}						
			}
			

		}
		
		@Override
		public void onFailure(Throwable error, JSONObject errorResponse) {
			super.onFailure(error, errorResponse);
			
		}
		
		@Override
		public void onFailure(Throwable error, JSONArray errorResponse) {
			super.onFailure(error, errorResponse);
			
		}

	}
	
	/**
	 * Returns false without a page; otherwise returns what sendRequestIfOnline reports. The screen
	 * width in pixels goes into the request parameters.
	 */
	public boolean sendCarInfoRequest(String phone, String bduss, String cityID, 
			JsonResponseHandler jsonHttpResponseHandler) {
		if(null == taxiPage){
			return false;
		}
		DisplayMetrics dm = taxiPage.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		RequestParams requestParams = RequestFactory.tileParams(phone, bduss, cityID, screenWidth);
		String url = ApiUrls.getShowBannerUrl();
		return TaxiApi.getInstance().sendRequestIfOnline(url, requestParams, jsonHttpResponseHandler);

	}
	
	/**
	 * Gives callers of sendCarInfoRequest a handler bound to this panel, so the reply can update
	 * its tip view.
	 */
	public ActivityInfoHandler createActivityInfoHandler() {
		return new ActivityInfoHandler();
	}

	@Override
	public boolean acceptsState(PlaceholderPageState stateHolder) {
		return false;
	}

	@Override
	public void recordState(PlaceholderPageState stateHolder) {
		
	}

	@Override
	public void restoreState(PlaceholderPageState stateHolder) {
		
	}
}
