/*
 * Never installs: install always throws DeviceFault "device_owner_unsupported", and reconcile
 * ignores its input and returns an empty JSON object.
 */
package pl.belvivel.ownproxy

import android.content.Context
import java.io.File
import org.json.JSONObject

object UpdateInstaller{
 @Throws(DeviceFault::class)
 fun install(context:Context,id:String,apk:File,version:Long):Unit=throw DeviceFault("device_owner_unsupported")
 fun reconcile(context:Context,operation:JSONObject):JSONObject=JSONObject()
}
