/*
 * Mirrors whichever LiveData is set as the current source, while this object stays the same
 * observable for its own observers. The inner observer forwards source values through setValue. It
 * is attached to the source only while this LiveData has active observers, in onActive or
 * setSource, and removed in onInactive or when the source is replaced.
 */
package com.garvefen.common.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * 单一数据源的LiveData。<br/>
 *     因为MediatorLiveData会在response进行切换的时候移除原来的source并添加新的source，但是我们实际管理的mutable live data应该尽可能不要发生变化。
 * 因此我们使用这个LiveData类进行包裹，同一个时间只有传入的其中一个数据源会真正的添加到响应链中。
 */
public class SingleSourceLiveData<T> extends MutableLiveData<T> {
    private LiveData<T> lastSource;
    private T lastData;

    private final Observer<T> observer = new Observer<T>() {
        @Override
        public void onChanged(T t) {
            // Null is always forwarded. A non-null value is skipped when it is the same reference
            // as the last one forwarded, so the same object delivered again on reattach is not
            // emitted twice.
            if (t == null || t != lastData) {
                lastData = t;
                setValue(t);
            }
        }
    };

    /**
     * 设置响应链中监听的数据源
     * @param source 数据源
     */
    public void setSource(LiveData<T> source) {
        if (lastSource == source) return;
        if (lastSource != null) {
            lastSource.removeObserver(observer);
        }

        lastSource = source;
        // With no active observers the new source is only stored, and onActive attaches it later.
        if (hasActiveObservers() && lastSource != null) {
            lastSource.observeForever(observer);
        }
    }

    @Override
    protected void onActive() {
        super.onActive();
        // 因为只有存在active observer也就是处于页面级别的才有潜在需要的，并且需要在这个时机进行添加，这样就能做到自动的添加数据源
        try {
            if (lastSource != null) {
                lastSource.observeForever(observer);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        if (lastSource != null) {
            lastSource.removeObserver(observer);
        }
    }
}
