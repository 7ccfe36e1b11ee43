/*
 * Wraps a TTSPlayer speech engine. initTts must run first, because it creates the player and the
 * handle that getStatus, speak and stop pass to the engine. speak plays only when a stored
 * preference says the TTS switch tip was shown and no phone call is active. It can first stop
 * current playback, and it skips or trims text by prefix.
 */
package com.baidu.newtaxicomponent.tts;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.navisdk.util.common.EnvironmentUtilities;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.sinovoice.ejtts.LongInt;
import com.sinovoice.ejttsplayer.TTSPlayer;

import java.io.File;

/**
 * 类说明：Tts语音播放器
 */
public class TtsManager {
	private static final String TAG = TtsManager.class.getSimpleName();
	private Context context;
	private TTSPlayer player = null;

	// 播放控制
	private LongInt playerHandle = null;

	/**
	 * 初始化播放器
	 * 
	 * @return
	 */
	public int initTts() {
		// 上下文
		context = APIProxy.res().getBaseActivity();

		player = new TTSPlayer();

		// 播放控制句柄
		playerHandle = new LongInt();

		// 资源路径
		String dataDir = context.getApplicationInfo().dataDir;

		// 获取中文合成库对应的路径
		String cnlib = null;
		String enlib = null;
		String dmlib = null;
		// Each speech library is looked up first in the app's own lib folder and otherwise taken
		// from /system/lib; the second library path passed to init stays null.
		cnlib = new String(dataDir + "/lib/libCNPackage.so");
		if (!new File(cnlib).exists()) {
			cnlib = "/system/lib/libCNPackage.so";
		}

		// 获取多语合成库对应的路径
		dmlib = new String(dataDir + "/lib/libDMPackage.so");
		if (!new File(dmlib).exists()) {
			dmlib = "/system/lib/libDMPackage.so";
		}

		// 初始化播放器
		player.init(cnlib, enlib, dmlib, playerHandle);

		player.setParam(18, 2, playerHandle.nValue);
		// 播放模式
		player.setPlayMode(1);

		player.setParam(1, 5191, playerHandle.nValue);

		return 0;
	}

	/**
	 * 获取播放状态
	 * 
	 * @Title: getStatus
	 * @return
	 */
	public int getStatus() {
		LongInt status = new LongInt();
		player.getStatus(status, playerHandle.nValue);
		return (int) status.nValue;
	}

	/**
	 * 合成播放文本
	 * 
	 * @param text
	 *            播放文本
	 * @param bPreempt
	 *            是否抢占焦点
	 * @return 状态码
	 */
	public int speak(String text, boolean bPreempt) {
		boolean isTtsSwitchTipedStatus = TaxiPrefs.isTtsSwitchTipShown(APIProxy.res().getBaseActivity());
		if (!isTtsSwitchTipedStatus) {
			return 0;
		}

		// 55 is returned unchanged when nothing plays: during a call, for empty or skipped text,
		// or when an exception is caught. Otherwise the engine's play result is returned.
		int value = 55;
		try {
			boolean isCall = EnvironmentUtilities.isCalling(context);
			if (!isCall) {

				// 若抢占焦点，停止之前播放的声音
				if (bPreempt) {
					// With preemption, playback is stopped when the status is 3 or 2; any other
					// status leaves it running.
					if (!(getStatus() == 3)) {
						if (getStatus() == 2) {
							stop();
						}
					} else {
						stop();
					}
				}

				if (TextUtils.isEmpty(text) || text.startsWith("\u53ee")) {
					// 不播放
				} else if (text.startsWith("\u5600\u5600\u5600")) {
					// Text with this three-character prefix has the prefix cut off, and only the
					// remainder is passed to play.
					int pjlen = "\u5600\u5600\u5600".length();
					String strDataPath = text.substring(pjlen);
					value = player.play(strDataPath, null, playerHandle.nValue);
				} else if (text.startsWith("\u55d2\u55d2\u55d2")) {
					// 不播放
				} else {
					value = player.play(text, null, playerHandle.nValue);
				}
			}
		} catch (Exception e) {
		}

		return value;
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		player.stop(1, playerHandle.nValue);
	}

}
