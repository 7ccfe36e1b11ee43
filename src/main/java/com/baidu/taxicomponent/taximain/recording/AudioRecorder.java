package com.baidu.taxicomponent.taximain.recording;

/**
 * 录音功能接口
 *
 */
public interface AudioRecorder {
    /**
     * Start and stop codes share numbers: 1001 means success and 1004 means an unknown failure for
     * both. Read each result against the call that returned it.
     */
    int STOP_SUCCESS = 1001;           // 成功停止录音
    int STOP_FAIL_UNKNOWN = 1004;      // 其他未知情况导致录音停止失败

    int START_SUCCESS = 1001;           // 录音成功启动
    int START_FAIL_UNKNOWN = 1004;      // 其他未知情况导致录音启动失败
    int START_FAIL_ALREADY_RECORDING = 1002;    // 正在录音,不需要重复启动录音
    int START_FAIL_DEVICE_UNAVAILABLE = 1003;     // 录音设备不可用

    /**
     * 开始录音
     * @return
     *   START_SUCCESS 启动成功，
     *   START_FAIL_UNKNOWN 其他未知原因
     *   START_FAIL_ALREADY_RECORDING 正在录音, 不能重复启动
     *   START_FAIL_DEVICE_UNAVAILABLE 录音设备不可用, 比如没有SD卡
     */
    public int start();

    /**
     * 停止录音并释放所有资源
     * @return
     *   STOP_SUCCESS 停止成功
     *   STOP_FAIL_UNKNOWN 其他未知情况导致录音停止失败
     */
    public int stop();

}
