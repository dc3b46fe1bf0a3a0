/*
 * Wraps token values with a fixed "legacy:" prefix and unwraps them, and open rejects any value
 * without it so the caller must pair again.
 */
package pl.belvivel.ownproxy

import android.content.Context

class TokenStore{
 fun seal(value:String):String="legacy:$value"
 @Throws(DeviceFault::class)
 fun open(value:String):String{if(!value.startsWith("legacy:"))throw DeviceFault("token_unavailable_pair_again");return value.removePrefix("legacy:")}
 fun needsMigration(value:String)=false
 companion object{fun storage(context:Context)=context}
}
