/*
 * Measures one elapsed interval in wall-clock milliseconds. start records the current time and
 * clears the last duration. end stores and returns the difference, then resets start to -1 so that
 * hasStart is false until the next start.
 */
package com.ft.login.stat;

import com.github.shadowsocks.utils.LogUtil;

/**
 * 计时器
 */
public class TimeRecord {

    private long start = -1;
    private long duration;

    /**
     * 开始记时，清空上次的数据
     */
    public void start(){
        start = System.currentTimeMillis();
        duration = 0;
    }

    /**
     * 结束记时
     */
    public long end(){
        LogUtil.e("hcl", "start=="+start);
        // If end runs without a prior start, start is -1 and the result is the current time plus
        // one.
        duration = System.currentTimeMillis() - start;
        start = -1;
        return duration;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * 是否结束记时，是否有时长
     */
    public boolean isEnd(){
        // A zero-length interval counts as not ended, since only a positive duration returns true.
        return duration>0;
    }

    /**
     * 是否已经开始计时，但没有结束
     */
    public boolean hasStart(){
        return start>0;
    }
}
