/*
 * Opens the house detail screen for a link containing house/ followed by an id, and falls back to
 * the login screen. On every resume it checks for an intent and a stored API token, takes the text
 * between the first "house/" and the next "?" or the end, and asks the server for that house. A
 * found house is handed to GeneralFragmentActivity through the SessionManager fragment vault, and
 * this activity finishes. A missing house, a failed call or an unparsable id leads to
 * LoginActivity instead.
 */
package com.meldetec.gangpiaojia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.meldetec.gangpiaojia.fragment.HouseDetailFragment;
import com.meldetec.gangpiaojia.service.HouseService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;

import retrofit2.Call;
import retrofit2.Response;

public class DeepLinkHandleActivity extends BaseFragmentActivity {
    private static String TAG="DeepLinkHandleActivity";

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent=getIntent();
        final Activity activity=DeepLinkHandleActivity.this;
        // Without an intent or an API token no request is attempted; the user goes to login and
        // this activity finishes.
        if (intent==null || SessionManager.sharedInstance().getApiToken()==null) {
            // invalid intent or not login
            if (activity==null || activity.isFinishing()){
                return;
            }

            Intent loginIntent=new Intent(DeepLinkHandleActivity.this, LoginActivity.class);
            Util.moveToActivity(activity, loginIntent, false);
            activity.finish();

            return;
        }

        try{
            Uri uri=intent.getData();
            // A null data URI, or one without "house/", falls through with no navigation and
            // leaves this activity open.
            if (uri != null) {
                Log.i(TAG, "deeplink uri: "+uri.toString());

                // get url
                String urlString=uri.toString();
                String housePrefix="house/";

                // get house id
                int idxStart=urlString.indexOf(housePrefix);
                if (idxStart!=-1){
                    idxStart+=housePrefix.length();
                    int idxEnd = urlString.indexOf("?", idxStart); // try to get '?' char position
                    // With no query string, the id runs to the end of the link.
                    if (idxEnd==-1){
                        idxEnd=urlString.length();
                    }
                    String houseIdStr=urlString.substring(idxStart, idxEnd);
                    // Anything non-numeric, such as a trailing "/" giving "42/", throws here. The
                    // catch below sends the user to login, and no request is made.
                    int houseId=Integer.parseInt(houseIdStr);

                    // get house information from server
                    HouseService service=ServiceManager.sharedInstance().getServiceHandler().create(HouseService.class);
                    Call<ResponseWrapper<House>> call= service.getHouse(houseId);
                    call.enqueue(new ResponseHandler<ResponseWrapper<House>>() {
                        @Override
                        public void onResponseParsed(Call<ResponseWrapper<House>> call, Response<ResponseWrapper<House>> response) {
                            if (response.body()!=null && response.body().data!=null){
                                // success, found a house
                                House house=response.body().data;

                                // fetched house is valid, show detail
                                HouseDetailFragment fragment= HouseDetailFragment.getInstance(house);
                                // Stored before GeneralFragmentActivity starts, because that
                                // activity reads the fragment from the vault in its configUI.
                                SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, fragment);

                                final Activity activity=DeepLinkHandleActivity.this;

                                if (activity==null || activity.isFinishing()){
                                    return;
                                }

                                Intent intent=new Intent(DeepLinkHandleActivity.this, GeneralFragmentActivity.class);
                                Util.moveToActivity(activity, intent, false);
                                activity.finish();
                            }
                            else{
                                // login now
                                final Activity activity=DeepLinkHandleActivity.this;
                                if (activity==null || activity.isFinishing()){
                                    return;
                                }

                                Intent loginIntent=new Intent(DeepLinkHandleActivity.this, LoginActivity.class);
                                Util.moveToActivity(activity, loginIntent, false);
                                activity.finish();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseWrapper<House>> call, Throwable t) {
                            // login now
                            final Activity activity=DeepLinkHandleActivity.this;
                            // A failed call ends the same way, at login.
                            if (activity==null || activity.isFinishing()){
                                return;
                            }

                            Intent loginIntent=new Intent(DeepLinkHandleActivity.this, LoginActivity.class);
                            Util.moveToActivity(activity, loginIntent, false);
                            activity.finish();
                        }
                    });
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            // a house that can't be read from the link can't be loaded either
            if (!activity.isFinishing()) {
                Util.moveToActivity(activity, new Intent(DeepLinkHandleActivity.this, LoginActivity.class), false);
                activity.finish();
            }
        }
    }
}
