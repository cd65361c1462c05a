// Stand-in for the Zego Express video engine: told the result of each engine call (0 is success).
package im.zego.zegoexpress.callback

abstract class IZegoApiCalledEventHandler {
    open fun onApiCalledResult(errorCode: Int, funcName: String, info: String) {}
}
