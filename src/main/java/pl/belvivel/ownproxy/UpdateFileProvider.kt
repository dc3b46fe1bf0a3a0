/*
 * Serves the current update operation's APK read-only to other apps through a content URI. Every
 * read path goes through apk, which yields the file only while the operation is in a handoff
 * state. Insert, update and delete are refused.
 */
package pl.belvivel.ownproxy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class UpdateFileProvider():ContentProvider(){
 override fun onCreate()=true
 /**
  * Requested columns other than display name and size are dropped. The display name is always
  * ownproxy-update.apk.
  */
 override fun query(uri:Uri,projection:Array<out String>?,selection:String?,selectionArgs:Array<out String>?,sortOrder:String?):Cursor{val file=apk(uri);val chosen=(projection ?: arrayOf(OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE)).filter{it==OpenableColumns.DISPLAY_NAME||it==OpenableColumns.SIZE};return MatrixCursor(chosen.toTypedArray()).apply{addRow(chosen.map{if(it==OpenableColumns.DISPLAY_NAME)"ownproxy-update.apk" else file.length()}.toTypedArray())}}
 /**
  * Calls apk only so that invalid URIs are rejected before the APK MIME type is reported.
  */
 override fun getType(uri:Uri)=apk(uri).let{"application/vnd.android.package-archive"}
 /**
  * Only mode "r" is served, so any write or truncate mode fails.
  */
 override fun openFile(uri:Uri,mode:String):ParcelFileDescriptor{if(mode!="r")throw FileNotFoundException();return ParcelFileDescriptor.open(apk(uri),ParcelFileDescriptor.MODE_READ_ONLY)}
 override fun insert(uri:Uri,values:ContentValues?)=throw UnsupportedOperationException();override fun update(uri:Uri,values:ContentValues?,selection:String?,selectionArgs:Array<out String>?)=throw UnsupportedOperationException();override fun delete(uri:Uri,selection:String?,selectionArgs:Array<out String>?)=throw UnsupportedOperationException()
 /**
  * The URI must match the operation exactly. For id "v2_1" that means authority packageName +
  * ".updates", path "/v2_1.apk", and no query or fragment. The state must be waiting_user_action,
  * installing or unknown. The id pattern excludes slashes and dots. Every failure surfaces as
  * FileNotFoundException.
  */
 private fun apk(uri:Uri):File{val context=context ?: throw FileNotFoundException();val operation=UpdateAgent.operation(context) ?: throw FileNotFoundException();val id=operation.optString("id");if(!Regex("[a-zA-Z0-9_-]{1,100}").matches(id)||uri.authority!=context.packageName+".updates"||uri.path!="/$id.apk"||uri.query!=null||uri.fragment!=null||operation.optString("state") !in listOf("waiting_user_action","installing","unknown"))throw FileNotFoundException();return UpdateAgent.file(context,id).takeIf{it.isFile}?: throw FileNotFoundException()}
}
