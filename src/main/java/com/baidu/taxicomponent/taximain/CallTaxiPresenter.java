/*
 * Drives the call-taxi panel of a taxi page. bindViews finds the panel's child views and wires
 * click handlers that open the text input, suggestion, reservation and setting pages, plus a
 * press-and-hold touch handler that records audio. A press starts the recorder singleton, an
 * animation and a 20-second RecordCountDownTimer; release, cancel, timer finish or onPause stop
 * them again. The recording flag, shared by the touch handler and the timer, tells the release
 * step whether a start succeeded. The settings button runs a login and phone-binding chain through
 * tryLogin and checkBindedPhone, and pendingBindCheck carries an unfinished bind over to onResume.
 */
package com.baidu.taxicomponent.taximain;

import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiDialog;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.state.util.ToastUtils;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.model.NearbyInfo;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.reservation.ReservationPage;
import com.baidu.taxicomponent.taximain.recording.AmrRecorder;
import com.baidu.taxicomponent.taximain.recording.AudioRecorder;
import com.baidu.taxicomponent.taximain.recording.RecordStorage;
import com.baidu.taxicomponent.taxisetting.TaxiSettingPage;
import com.baidu.taxicomponent.taxitextinput.TextInputPage;
import com.baidu.taxicomponent.taxitextinput.TextInputSugPage;

public class CallTaxiPresenter implements PageLifecycle
{
	private TaxiPage taxiPage;

	private View calltaxiView;
	/**
	 * Stays null until bindViews runs, so every start and stop checks it first.
	 */
	private AnimationDrawable soundAnimatin;
	/**
	 * A fresh timer is made for each press that passes the SD card and permission checks; release,
	 * cancel and onPause cancel it when it is set.
	 */
	RecordCountDownTimer recordTimer;
	private TextView inputSoundTextView;
	/**
	 * Set when checkBindedPhone in mode 0 launches a bind request; onResume clears it and
	 * re-checks in mode 1, which never launches another bind.
	 */
	private boolean pendingBindCheck = false;
	/**
	 * True only between a recorder start that returned START_SUCCESS and the next release, cancel
	 * or timer finish; release skips all its stop work while this is false.
	 */
	private boolean recording = false;

	public CallTaxiPresenter( TaxiPage taxiPage )
	{
		this.taxiPage = taxiPage;

	}

	/**
	 * A null container logs and returns, leaving every view field null, so show and hide do
	 * nothing and the recording helpers cannot be used.
	 */
	public void bindViews( View container )
	{
		if ( container == null )
		{
			TaxiLog.error( "CallTaxi", "container = null" );
			return;
		}
		calltaxiView = container.findViewById( R.id.taxi_main_calltaxi );
		View backImageView = calltaxiView.findViewById( R.id.taxi_calltaxi_back_imageview );
		View settingImageView = calltaxiView.findViewById( R.id.taxi_calltaxi_setting_imageview );
		View locationImageView = calltaxiView.findViewById( R.id.taxi_calltaxi_location_imageview );
		View shortcutsCommonuseImageView = calltaxiView.findViewById( R.id.taxi_calltaxi_shortcuts_commonuse_imageview );
		View shortcutsHomeImageView = calltaxiView.findViewById( R.id.taxi_calltaxi_shortcuts_home_imageview );
		View inputtextImageView = calltaxiView.findViewById( R.id.taxi_calltaxi_inputtext_imageview );
		View reservationTextView = calltaxiView.findViewById( R.id.taxi_calltaxi_reservation_textview );

		inputSoundTextView = (TextView) calltaxiView.findViewById( R.id.taxi_calltaxi_inputsound_textview );

		// Must follow the calltaxiView assignment, because refreshNearbyInfo does nothing while
		// that field is null.
		refreshNearbyInfo();

		// Final so the touch listener can hide the tip on the first press.
		final View tipTextView = calltaxiView.findViewById( R.id.taxi_calltaxi_inputsound_tip_textview );
		if(isInputTipHidden())
		        tipTextView.setVisibility(View.GONE);
		
		ImageView soundRecordAnImageView = (ImageView) calltaxiView.findViewById( R.id.taxi_soundrecord_anim_imageview );
		// The cast assumes the image view's drawable is an AnimationDrawable.
		soundAnimatin = (AnimationDrawable) soundRecordAnImageView.getDrawable();
		


		backImageView.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
			    // Turns auto-locate back on before leaving, the same as onBackPressed.
			    taxiPage.setAutoLocate(true);
				taxiPage.goBack();
			}
		} );

		settingImageView.setOnClickListener( new OnClickListener()
		{
			private int clickCount = 0;

			@Override
			public void onClick( View v )
			{
			    TaxiLog.debug("taxi_debug", "setting:onClick");
			    TaxiLog.debug("taxi_debug", "setting:onClick in");
                TaxiHelper.addControlLog( "MCTaxiSettingPG.setting_btn_clk" );
                // A stored phone number with an empty BDUSS opens settings straight away with that
                // number; every other combination, including both empty, goes through tryLogin.
                String phoneNum = TaxiPrefs.getPhoneNum(taxiPage.getActivity());
                String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
                if(TextUtils.isEmpty(bduss) && !TextUtils.isEmpty(phoneNum)){
                    TaxiLog.debug("taxi_debug", "setting:user old");
                    TaxiUserInfo.getInstance().setUserTel(phoneNum);
                    APIProxy.navi().navigateTo( TaxiSettingPage.class, null ) ;
                }else{
                    TaxiLog.debug("taxi_debug", "setting:user new");
                    tryLogin();
                }
			}
		} );

		locationImageView.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				taxiPage.updateMyLocation();
			}
		} );

		shortcutsCommonuseImageView.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// With a saved shortcut, text input opens prefilled with the current geo address
				// as origin and the shortcut as destination; without one, the suggestion page
				// opens tagged only with which shortcut launched it.
				if ( hasCommonuse() )
				{
					Bundle bundle = new Bundle();
					String goWhere = getCommonuseText();
					putShortcutArgs( bundle, "who_launch_page_shortcuts_commonuse", goWhere );
					openTextInput( bundle );
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putString( "who_launch_page", "who_launch_page_shortcuts_commonuse" );
					openTextInputSug( bundle );
				}
			}
		} );

		shortcutsHomeImageView.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
			    TaxiHelper.addControlLog("MCTaxiMainPG.taxi_home_clk");
                // Same two paths as the common-use shortcut, keyed by the home shortcut instead.
                if ( hasHome() )
                {
                    Bundle bundle = new Bundle();
                    String goWhere = getHomeText();
                    putShortcutArgs( bundle, "who_launch_page_shortcuts_home", goWhere );
                    openTextInput( bundle );
                }
                else
                {
                    Bundle bundle = new Bundle();
                    bundle.putString( "who_launch_page", "who_launch_page_shortcuts_home" );
                    openTextInputSug( bundle );
                }

			}
		} );

		inputtextImageView.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
			    TaxiHelper.addControlLog("MCTaxiMainPG.taxi_text_clk");
				openTextInput( null );
			}
		} );

		reservationTextView.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
			    TaxiHelper.addControlLog("MCTaxiMainPG.taxi_reservation_clk");
				openReservation( null );
			}
		} );
		
		// A click listener makes the view clickable, so its own touch handling claims ACTION_DOWN;
		// because onTouch returns false, this keeps ACTION_UP and ACTION_CANCEL reaching the touch
		// listener.
		inputSoundTextView.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                
            }
        } );
		inputSoundTextView.setOnTouchListener( new OnTouchListener()
		{
			// Set on each press that reaches the recorder start; release measures the hold length
			// from it.
			private long downTime = 0;
			
			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				int action = event.getAction();
				// The same singleton is stopped by the timer's onFinish and by onPause.
				final AudioRecorder soundRecord = AmrRecorder.getInstance();
				switch ( action )
				{
				case MotionEvent.ACTION_DOWN:
				    TaxiHelper.addControlLog("MCTaxiMainPG.taxi_audio_clk");
				    // Stores the tip as shown, so from the next bindViews on the tip starts
				    // hidden.
				    setInputTipShown(true);
				    tipTextView.setVisibility(View.GONE);
					// The SD card is checked before the permission; either failure starts nothing
					// and leaves recording false, so the matching release does nothing.
					if ( !RecordStorage.isSdCardMounted() )
					{
						ToastUtils.showShortToast( "未检测到SD卡，无法录音" );
					}
					else if ( !hasRecordPermission() )
					{
						APIProxy.res().toast(
						        R.string.taxi_recordaudio_granted_permission );
					}
					else
					{
						if ( soundAnimatin != null)
							soundAnimatin.start();
						// Caps a recording at 20 seconds with one tick per second; onFinish ends
						// it at the cap.
						recordTimer = new RecordCountDownTimer( 20 * 1000, 1000 );
						recordTimer.start();
						
						inputSoundTextView.setText( taxiPage.getText( R.string.taxi_released_calltaxi ));
						hideInputSoundTip();
						setRecordingVisibility( View.VISIBLE );
						
						// Taken before the recorder starts, so the time start() takes counts
						// toward the two-second minimum.
						downTime = System.currentTimeMillis();
						try
						{
						    // A start failure, thrown or returned, undoes the animation, timer and
						    // recording layout and shows a toast.
						    if ( soundRecord.start() != AudioRecorder.START_SUCCESS )
						        throw new IllegalStateException( "record start failed" );
						    recording = true;
						} catch(Exception e){
						    e.printStackTrace();
						    if ( soundAnimatin != null )
						        soundAnimatin.stop();
						    recordTimer.cancel();
						    inputSoundTextView.setText( taxiPage.getText( R.string.taxi_pressed_calltaxi ));
						    setRecordingVisibility( View.GONE );
						    resetTipText();
						    APIProxy.res().toast( "录音初始化失败，请使用文本叫车" );
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					// When the down branch started no recording, there is nothing to
					// stop here.
					if ( !RecordStorage.isSdCardMounted() || !recording )
					{
						break;
					}
					recording = false;
					// 判断时间，超过2s才能算录音，否则直接放弃
					if ( soundAnimatin != null )
						soundAnimatin.stop();
					if (recordTimer != null)
					    recordTimer.cancel();
					inputSoundTextView.setText( taxiPage.getText( R.string.taxi_pressed_calltaxi ));
					setRecordingVisibility( View.GONE );
					resetTipText();
					soundRecord.stop();

					long eventUpTime = System.currentTimeMillis();
					// Example: press at 1000 ms and release at 2500 ms gives 1500, under 2000, so
					// only the too-short dialog shows; release at 3200 ms gives 2200 and the
					// called view opens. The recorder is stopped in both cases.
					if ( eventUpTime - downTime < 2000 )
					{
						TaxiDialog taxiDialog = new TaxiDialog( taxiPage.getActivity(), R.string.taxi_tip, R.string.taxi_record_too_short );
						taxiDialog.show();
					}
					else
					{
					    taxiPage.showCalledView();
					}
					break;
				// Same cleanup as release, with no duration check and no called view; it does not
				// test recording, so it stops the recorder even when the press started nothing.
				case MotionEvent.ACTION_CANCEL:
					recording = false;
					if ( soundAnimatin != null )
						soundAnimatin.stop();
					if (recordTimer != null)
					    recordTimer.cancel();
					inputSoundTextView.setText( taxiPage.getText( R.string.taxi_pressed_calltaxi ));
					setRecordingVisibility( View.GONE );
					resetTipText();
					soundRecord.stop();
					break;
				}
				// Returning false lets the view's own touch handling run as well, which the click
				// listener above relies on.
				return false;
			}
		} );
		
	}

    /**
     * Both branches end the same way: store the current BDUSS and, when it is non-empty, run
     * checkBindedPhone(0). When the user is not logged in, that happens only inside the SMS login
     * callback. An empty BDUSS ends the chain with no further step.
     */
    private void tryLogin()
    {
        TaxiLog.debug("taxi_debug", "setting:tryLogin");
        if ( !ComAPIManager.getComAPIManager().getSettingsAPI().isLogin() )
        {
            //无手机号 未登录
            TaxiLog.debug("taxi_debug", "无手机号 未登录");
            ComAPIManager.getComAPIManager().getSettingsAPI().goToSmsLogin( new ComResponseHandler<Object>()
            {                
                @Override
                public Object handleResponse( ComResponse response )
                {
                    TaxiHelper.addControlLog("MCTaxiPassPG.taxi_passlogin_success_clk" );
                    String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
                    TaxiUserInfo.getInstance().setBduss(bduss);
                    TaxiLog.debug("taxi_debug", "bduss:" + (TextUtils.isEmpty(bduss) ? "empty" : "present"));
                    if(!TextUtils.isEmpty(bduss)){
                        checkBindedPhone(0);
                    }
                    return this;
                }
            } );
        }
        else
        {
            //无手机号 已登录
            TaxiLog.debug("taxi_debug", "无手机号 已登录");
            String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
            TaxiUserInfo.getInstance().setBduss(bduss);
            TaxiLog.debug("taxi_debug", "bduss:" + (TextUtils.isEmpty(bduss) ? "empty" : "present"));
            if(!TextUtils.isEmpty(bduss)){
                checkBindedPhone(0);
            }
        }
    }
    
    /**
     * Requests user info for the current BDUSS in the background. A bound phone number is stored
     * in TaxiUserInfo and the settings page opens. With no number, mode 0 starts a bind and marks
     * pendingBindCheck, while mode 1, from onResume, stops there. onError does nothing, so a
     * failed request leaves the user on this page.
     */
    public void checkBindedPhone(int mode)
    {
        TaxiLog.debug("taxi_debug", "getBindedPhone");
        String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
        ResponseCallback<TaxiUserInfo> handleData = new ResponseCallback<TaxiUserInfo>()
        {
            @Override
            public void onSuccess( TaxiUserInfo data )
            {
                if(!TextUtils.isEmpty(data.getUserTel())){
                    // Clearing the stored number means later setting clicks no longer take the
                    // stored-number shortcut and always go through tryLogin.
                    TaxiPrefs.savePhoneNum(taxiPage.getActivity(), "");
                    //有手机号
                    TaxiLog.debug("taxi_debug","setting: get binded phone");   
                    TaxiUserInfo.getInstance().setUserTel(data.getUserTel());
                    APIProxy.navi().navigateTo( TaxiSettingPage.class, null ) ;
                }else{
                    //无手机号
                    TaxiLog.debug("taxi_debug","setting: go bind phone");  
                    if(mode == 0){
                        pendingBindCheck = true;
                        TaxiApiClient.getInstance().bindPhone();
                    }
                }
            }

            @Override
            public void onError( int errorNo )
            {

            }
        };
        TaxiApiClient.getInstance().requestUserInfo( bduss, handleData );
    }
    
    @Override
    public void onResume(){
        TaxiLog.debug("taxi_debug", "onResume");
        // The flag is cleared before the request, so a second resume does not repeat the check.
        if(pendingBindCheck){
            pendingBindCheck = false;
            checkBindedPhone(1);
        }
    }


	/**
	 * True only when the activity reports RECORD_AUDIO as PERMISSION_GRANTED; it reads the
	 * permission and never asks for it.
	 */
	private boolean hasRecordPermission()
	{
		String permission = "android.permission.RECORD_AUDIO";
		int res = taxiPage.getActivity().checkCallingOrSelfPermission( permission );
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Public, so the count can be refreshed after bindViews; it does nothing before the panel view
	 * exists or while no nearby info is held.
	 */
	public void refreshNearbyInfo()
	{
		if ( calltaxiView != null )
		{
			NearbyInfo nearbyInfo = TaxiUserInfo.getInstance().getNearbyInfo();
			if ( nearbyInfo != null && !TextUtils.isEmpty( nearbyInfo.getTaxiNum() + "" ) )
			{
				TextView taxiNumTextView = (TextView) calltaxiView.findViewById( R.id.taxi_number_textview );
				taxiNumTextView.setText( "您附近3公里有" + nearbyInfo.getTaxiNum() + "辆出租车" );
			}
		}
	}

	/**
	 * A null bundle is ignored. The origin text is the geo address held at call time, so it
	 * follows the user's latest location rather than the shortcut.
	 */
	public static void putShortcutArgs( Bundle bundle, String whoLancherPage, String goWhereText )
	{
		if ( bundle != null )
		{
			bundle.putString( "shortcuts_calltaxi", "shortcuts_calltaxi" );
			bundle.putString( "who_launch_page", whoLancherPage );
			bundle.putString( "taxi_from_where_text", TaxiUserInfo.getInstance().getAddressForGeo() );
			bundle.putString( "taxi_go_where_text", goWhereText );
		}
	}

	/**
	 * The four shortcut helpers answer false or an empty string once the page has no activity, so
	 * their callers take the suggestion-page path or pass empty text.
	 */
	private boolean hasCommonuse()
	{
		FragmentActivity activity = taxiPage.getActivity();
		if ( activity == null )
			return false;
		return TaxiPrefs.hasCommonUseShortcut( activity );
	}

	private String getCommonuseText()
	{
		FragmentActivity activity = taxiPage.getActivity();
		if ( activity == null )
			return "";
		return TaxiPrefs.getCommonUseShortcut( activity );
	}

	private boolean hasHome()
	{
		FragmentActivity activity = taxiPage.getActivity();
		if ( activity == null )
			return false;
		return TaxiPrefs.hasHomeShortcut( activity );
	}

	private String getHomeText()
	{
		FragmentActivity activity = taxiPage.getActivity();
		if ( activity == null )
			return "";
		return TaxiPrefs.getHomeShortcut( activity );
	}
	
	// 提示文字是否显示
    private boolean isInputTipHidden()
    {
		if ( taxiPage.getActivity() == null )
			return true;
        return TaxiPrefs.isSoundTipShown(taxiPage.getActivity());
    }
    private void setInputTipShown(boolean flag )
    {
		// With no activity nothing is stored, and the flag stays as it was.
		if ( taxiPage.getActivity() == null )
			;
        else
            TaxiPrefs.setSoundTipShown(taxiPage.getActivity(), flag);
    }

	/**
	 * Inner class, so it reads and resets the presenter's recording state and views directly.
	 */
	private class RecordCountDownTimer extends CountDownTimer
	{

		public RecordCountDownTimer( long millisInFuture, long countDownInterval )
		{
			super( millisInFuture, countDownInterval );
		}

		@Override
		public void onFinish()
		{// 结束计时
			// Ends a recording that hit the 20-second cap like a long release and opens the called
			// view with no duration check; clearing recording makes the later finger release skip
			// its stop work.
			recording = false;
			if ( soundAnimatin != null )
				soundAnimatin.stop();
			inputSoundTextView.setText( taxiPage.getText( R.string.taxi_pressed_calltaxi ));
			setRecordingVisibility( View.GONE );
			AmrRecorder.getInstance().stop();
			resetTipText();
			taxiPage.showCalledView();
		}

		@Override
		public void onTick( long millisUntilFinished )
		{
			// 最后几秒显示倒计时
			if ( millisUntilFinished < 6 * 1000 )
			{
				TextView tipTextView = (TextView) calltaxiView.findViewById( R.id.taxi_calltaxi_tip_textview );
				int second = (int) (millisUntilFinished / 1000);
				String text = "还剩" + second + "秒";
				tipTextView.setText( text );
			}
		}

	}

	/**
	 * Restores the default tip that onTick overwrote; every end path calls it.
	 */
	private void resetTipText()
	{
		TextView tipTextView = (TextView) calltaxiView.findViewById( R.id.taxi_calltaxi_tip_textview );
		tipTextView.setText( R.string.taxi_calltaxi_tip );
	}

	/**
	 * Stops the animation, timer and recorder so nothing keeps recording while the page is paused.
	 */
	@Override
	public void onPause()
	{
		if ( soundAnimatin != null )
			soundAnimatin.stop();
		if (recordTimer != null)
		    recordTimer.cancel();
		final AudioRecorder soundRecord = AmrRecorder.getInstance();
		soundRecord.stop();
	}

    @Override
    public boolean onBackPressed( Bundle args )
    {
        // Turns auto-locate back on, the same as the back button.
        taxiPage.setAutoLocate(true);
        return false;
    }

	@Override
	public void show()
	{
		if ( calltaxiView != null )
		{
		    calltaxiView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public void hide()
	{
		if ( calltaxiView != null )
			calltaxiView.setVisibility( View.GONE );
	}

	@Override
	public int getPageType()
	{
		return 1;
	}

	/*
	 * 隐藏提示文字
	 */
	private void hideInputSoundTip()
	{
		// Guarded, unlike setRecordingVisibility and resetTipText, which read calltaxiView
		// directly.
		if ( calltaxiView == null )
		{
			TaxiLog.error( "CallTaxi", "hideInputSoundTip() mCalltaxiView is null" );
			return;
		}

		View inputSoundTipTextView = calltaxiView.findViewById( R.id.taxi_calltaxi_inputsound_tip_textview );
		inputSoundTipTextView.setVisibility( View.GONE );
	}

	/*
	 * 录音布局
	 */
	private void setRecordingVisibility( int visibility )
	{
		View view = calltaxiView.findViewById( R.id.taxi_sound_recording_linearlayout );
		view.setVisibility( visibility );
	}

	/*
	 * 进入文本叫车页面
	 */
	private void openTextInputSug( Bundle bundle )
	{
		APIProxy.navi().navigateTo( TextInputSugPage.class, bundle );
	}

	private void openTextInput( Bundle bundle )
	{
		APIProxy.navi().navigateTo( TextInputPage.class, bundle );
	}

	private void openReservation( Bundle bundle )
	{
		APIProxy.navi().navigateTo( ReservationPage.class, bundle );
	}

}
