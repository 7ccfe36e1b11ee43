package com.baidu.newtaxicomponent.state;

/**
 * TaxiPage状态恢复接口
 */
public interface RecordablePage<T extends PageState<?>> {

    /**
     * 判定状态是否为当前页面的状态
     *
     * @param state 状态信息
     * @return 是否有效
     */
    boolean acceptsState(T state);

    /**
     * 保存Page状态
     *
     * @param out 用于接收保存状态的holder
     */
    void recordState(T out);

    /**
     * 恢复Page状态
     *
     * @param in 包含保存状态的holder
     */
    void restoreState(T in);

}
