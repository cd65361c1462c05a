// Replacement for the listeners of com.scwang.smartrefresh.layout.listener (SmartRefreshLayout 1.x, not
// served here): 1.x names of the served 2.x listener interfaces.
package com.scwang.smartrefresh.layout.listener

typealias OnRefreshListener = com.scwang.smart.refresh.layout.listener.OnRefreshListener
typealias OnLoadMoreListener = com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
typealias OnRefreshLoadMoreListener = com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
typealias DefaultRefreshHeaderCreator = com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator
typealias DefaultRefreshFooterCreator = com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator
