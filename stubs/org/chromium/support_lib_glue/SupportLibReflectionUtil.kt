/*
 * Stand-in for the WebView APK's support-library glue, the engine's side of androidx.webkit.
 * androidx.webkit finds this class through WebView.getWebViewClassLoader() (which the
 * EngineWebView shadow answers) and asks it for the provider factory; WebViewEngine does the work.
 */
package org.chromium.support_lib_glue

import com.syritor.stubs.WebViewEngine
import java.lang.reflect.InvocationHandler

object SupportLibReflectionUtil {
    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = WebViewEngine.factory
}
