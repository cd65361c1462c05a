/*
 * CookieJar that keeps cookies per host in memory and mirrors them into SharedPreferences as
 * strings, so they survive restarts. load() fills a host's map from preferences on its first use;
 * saving merges new cookies keyed by name, domain and path, drops expired ones and rewrites the
 * host's whole set.
 */
package com.garvefen.common.androidktx.okhttp.cookie

import android.content.Context
import com.garvefen.common.androidktx.AndroidKtxConfig
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.util.concurrent.ConcurrentHashMap

/**
 * 把cookie按host保存在SharedPreferences里，重启后仍然有效
 */
class PersistentCookieStore(context: Context = AndroidKtxConfig.context) : CookieJar {

    private val sp = context.getSharedPreferences("androidktx_cookies", Context.MODE_PRIVATE)
    private val cookies = ConcurrentHashMap<String, MutableMap<String, Cookie>>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val hostCookies = load(url.host)
        cookies.forEach { hostCookies[key(it)] = it }
        hostCookies.values.removeAll { it.expiresAt < System.currentTimeMillis() }
        sp.edit().putStringSet(url.host, hostCookies.values.map { it.toString() }.toSet()).apply()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are filtered out here but removed only on the next save for that host.
        return load(url.host).values.filter { it.expiresAt >= now && it.matches(url) }
    }

    private fun load(host: String): MutableMap<String, Cookie> = cookies.getOrPut(host) {
        // Cookie.parse needs a URL to fill in domain and path, so one is built from the host.
        val url = HttpUrl.Builder().scheme("https").host(host).build()
        val map = ConcurrentHashMap<String, Cookie>()
        sp.getStringSet(host, null)?.forEach { s -> Cookie.parse(url, s)?.let { map[key(it)] = it } }
        map
    }

    private fun key(cookie: Cookie) = "${cookie.name}@${cookie.domain}${cookie.path}"
}
