/*
 * Static helpers: saving the app icon as a PNG, running the update check, and checking phone
 * numbers. The update check submits GetUpdateInfo with GetUpdateInfoHandler. That handler turns
 * the reply into a VersionInfo and compares versions. Depending on is_update it records a version
 * code, offers an optional update, or forces one, and any download is started through DownLoadAPK.
 */
package com.norsarix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.NewWorld.Me.MyNewWorld;
import com.norsarix.engine.AsyncOperationEngine;
import com.norsarix.engine.NetConnect;
import com.norsarix.operation.remote.GetUpdateInfo;
import com.bejeweledtetrision.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * _file must contain a separator: everything before the last one is created as the directory.
	 * The Toast is shown only when closing the stream fails, and the error is rethrown.
	 */
	public static void saveDrawableToFile(String _file, Context context) throws IOException {
		BufferedOutputStream os = null;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		try {
			File file = new File(_file);
			int end = _file.lastIndexOf(File.separator);
			String _filePath = _file.substring(0, end);
			File filePath = new File(_filePath);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			file.createNewFile();
			os = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Toast.makeText( context, "图片保存失败",Toast.LENGTH_SHORT).show(); 
					throw e;
				}
			}
		}
	}

	
	/**
	 * Returns immediately; the result arrives later in GetUpdateInfoHandler.
	 */
	public static void getUpdateInfo(String url,Context context){
		GetUpdateInfo gui = new GetUpdateInfo(context,url,new GetUpdateInfoHandler());
		AsyncOperationEngine.submitOperation(gui);
	}
	
	/**
	 * json转vo
	 * @param message
	 * @return
	 */
	public static VersionInfo AnalyticalMessage(JSONObject message){
		// getInt and getString throw on a missing key. Fields from that key onward keep their
		// defaults (0 or null), and the partly filled object is still returned.
		VersionInfo vi = new VersionInfo();
		try {
			vi.setIsSuccess(message.getJSONObject("__header").getInt("code")); 
			vi.setApp_ver(message.getString("app_ver"));
			vi.setApp_url(message.getString("app_url"));
			vi.setApp_desc(message.getString("app_desc"));
			vi.setIs_update(message.getString("is_update"));
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		return vi;
	}
	
	static class GetUpdateInfoHandler implements GetUpdateInfo.OngetUpdateInfoResult{
		@Override
		public void getUpdateInfoResult(final Context context, int response,
				JSONObject message) {
			// Anything other than RESPONSE_OK, or a null message, is ignored silently.
			if(response == NetConnect.RESPONSE_OK){
				if(message != null){
					final VersionInfo vi = Utils.AnalyticalMessage(message);
					if(vi.getIsSuccess() == 0){
						
						if(vi.getApp_ver() != null){
							// app_ver must be a decimal integer, otherwise Integer.valueOf throws.
							// For example, server "12" against client 10 takes the update branch.
							int serverVersionCode = Integer.valueOf(vi.getApp_ver());
							int clientVersionCode = AppContext.getInstance().getAppVersionCode();
							if(serverVersionCode > clientVersionCode){
								// Update modes are "0" (record the client version only), "1"
								// (optional dialog) and "2" (forced dialog); any other value does
								// nothing.
								if(vi.getIs_update() != null && "0".equals(vi.getIs_update())){
									// 服务器版本较高，不必更新
									MyNewWorld.versionCode = clientVersionCode;
								}else if(vi.getIs_update() != null && "1".equals(vi.getIs_update())
										&& vi.getApp_url() != null && vi.getApp_desc() != null){
									
									AlertDialog.Builder builder = new AlertDialog.Builder(context);  
							        builder.setTitle("版本更新内容").setMessage(vi.getApp_desc())  
							        .setNegativeButton("更新", new DialogInterface.OnClickListener() {  
							            @Override  
							            public void onClick(DialogInterface dialog, int which) {             
							                dialog.cancel();
											// Constructing DownLoadAPK posts the notification, and
											// download() continues on a background thread.
											new DownLoadAPK(context,vi.getApp_url(),R.drawable.icon).download();
											Toast.makeText(context, "开始更新...", Toast.LENGTH_SHORT).show();
							            }  
							        }).setPositiveButton("取消", new DialogInterface.OnClickListener() {  
							            @Override  
							            public void onClick(DialogInterface dialog, int which) {  
							                dialog.cancel();  
							            }  
							        });  
							        AlertDialog dialog = builder.create();  
							        dialog.show();  
							        
								}else if(vi.getIs_update() != null && "2".equals(vi.getIs_update())
										&& vi.getApp_url() != null && vi.getApp_desc() != null
										&& vi.getApp_ver() != null){
									
									AlertDialog.Builder builder = new AlertDialog.Builder(context);  
									// The server version is recorded before the user chooses
									// anything.
									MyNewWorld.versionCode = serverVersionCode;
							        builder.setTitle("版本更新内容").setMessage(vi.getApp_desc())  
							        .setNegativeButton("更新", new DialogInterface.OnClickListener() {  
							            @Override  
							            public void onClick(DialogInterface dialog, int which) {             
							                dialog.cancel();
											new DownLoadAPK(context,vi.getApp_url(),R.drawable.icon).download();
											Toast.makeText(context, "开始更新...", Toast.LENGTH_SHORT).show();
							            }  
							        }).setPositiveButton("退出", new DialogInterface.OnClickListener() {  
							            @Override  
							            public void onClick(DialogInterface dialog, int which) {  
							                dialog.cancel();
							                // Exiting finishes the activity held in
							                // MyNewWorld.myActivityS.
							                MyNewWorld.myActivityS.finish();
							            }  
							        });  
							        AlertDialog dialog = builder.create();  
							        // Back and outside touches cannot dismiss it, so the user must
							        // either update or exit.
							        dialog.setCancelable(false);
							        dialog.show();  
									
								}
							}else{
								// 服务器版本不高于本地版本
								MyNewWorld.versionCode = clientVersionCode;
							}
						}
						
					}else {
						// A non-zero header code means the server reported a failure.
						Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		}
	}
	
    /**
	 * 手机号码
	 */
	public static boolean isMobileNO(String mobiles) { 
		// Matches only strings of exactly 11 digits that start with 1. The pattern is compiled
		// again on every call.
		Pattern p = Pattern.compile("^1\\d{10}$"); 
		Matcher m = p.matcher(mobiles); 
		return m.matches();
	} 
}
