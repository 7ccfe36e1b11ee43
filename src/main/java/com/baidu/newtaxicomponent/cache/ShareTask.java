/*
 * Shrinks a screenshot bitmap so that its longer side is at most 800 pixels and writes it as a
 * JPEG at quality 50 to the fixed screenshot path from TaxiFileStore. It then asks the main map
 * component to open social sharing with that file and with the title and content given to the
 * constructor. doInBackground runs compressBitmap, and onPostExecute calls shareImage only when a
 * path came back.
 */
package com.baidu.newtaxicomponent.cache;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComParams;
import com.baidu.mapframework.component.comcore.message.ComRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Compresses one bitmap to the screenshot file in the background, then shares that
 * path on the UI thread.
 */
public class ShareTask extends AsyncTask<Bitmap, Void, String> {
    public ShareTask(String title, String content) {
        this.title = title;
        this.content = content;
    }

    /**
     * Cancelled in shareImage if it is showing; no code in this class assigns it.
     */
    ProgressDialog progressDialog;
    String title, content;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Bitmap... params) {

        return compressBitmap(params);

    }

    @Override
    protected void onPostExecute(String result) {

        if (result == null) {
            return;
        }
        shareImage(result);
    }

    protected String compressBitmap(Bitmap... bitmap) {
        if(bitmap != null && bitmap.length > 0) {
            Bitmap bm= bitmap[0];
            File file = new File(TaxiFileStore.getInstance().getScreenshotPath());
            try{
                if (file.exists()) {
                    file.delete();
                } else {
                    file.createNewFile();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                int 截图的高=bm.getHeight();
                int 截图的宽=bm.getWidth();
                int 缩略的边长=800;
                int 缩略的高=截图的高;
                int 缩略的宽=截图的宽;
                // Only a side longer than 800 is scaled, and the aspect ratio is kept with integer
                // division. For example, width 1080 and height 1920 give height 800 and width
                // 1080*800/1920 = 450. A square image is never scaled because neither strict
                // comparison holds.
                if(截图的高>截图的宽&&截图的高>缩略的边长){
                    缩略的高=缩略的边长;
                    缩略的宽=截图的宽*缩略的边长/截图的高;
                }else if(截图的宽>截图的高&&截图的宽>缩略的边长){
                    缩略的宽=缩略的边长;
                    缩略的高=截图的高*缩略的边长/截图的宽;
                }

                Bitmap bm2=Bitmap.createScaledBitmap(bm,缩略的宽,缩略的高,false);
            // The source is recycled only when a new bitmap was produced; without scaling,
            // createScaledBitmap may hand back the same object, which the compress call below
            // still needs.
            if(bm.getHeight()!=bm2.getHeight()||bm.getWidth()!=bm2.getWidth()){
                bm.recycle();

            }
                bm2.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                bm2.recycle();
                fileOutputStream.close();
            }catch (Exception e){return null;}
            return file.getPath();
        }
        return null;
    }
    protected void shareImage(String shot){
        if(progressDialog!=null&&progressDialog.isShowing()){
           progressDialog.cancel();
        }
        // The request goes to the mainmap component's DISPATCH action with target social_share,
        // and errors from the dispatch are ignored.
        ComRequest comRequest = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
        ComParams comParams = new ComBaseParams();
        comParams.setTargetParameter("social_share");
        HashMap<String, String> params = new HashMap<>();

        params.put("title", title);
        params.put("content", content);
        params.put("img_path", "file:/"+shot.toString());
        comParams.setBaseParameters(params);
        comRequest.setParams(comParams);
        DebugLog.logError("dev01","call share click!!!file:/" + shot.toString());
        try {
            ComponentManager.getComponentManager().dispatch(comRequest);
        } catch (ComException e) {

        }
    }
}
