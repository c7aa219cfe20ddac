/*
 * Lets the user promote one leasehold, given by the id passed to getInstance, as either golden or
 * top sticky by tapping one of two blocks. Each tap posts a request through MyActionService, and
 * the HTTP status code of the reply picks the dialog that is shown.
 */
package com.meldetec.gangpiaojia.fragment;

import android.view.View;

import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.MyActionService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 文章顶，提升
 */
public class PromoteArticleFragment extends BaseFragment {
    private static String TAG = "PromoteArticleFragment";

    /**
     * Stays 0 unless set by getInstance; the value is sent as is with each request.
     */
    protected int mLeaseholdId = 0;

    public static PromoteArticleFragment getInstance(int leaseholdId) {
        PromoteArticleFragment frag = new PromoteArticleFragment();
        frag.mLeaseholdId = leaseholdId;
        return frag;
    }
    @Override
    public String getTitle() {
        return Util.getString(R.string.published_leasehold_promote);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void configUI() {
        super.configUI();

        getView().findViewById(R.id.layout_golden).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped block chooses the promotion type constant sent to the server.
                sendPromoteRequest(Constant.PROMOTE_TYPE_GOLDEN);
            }
        });
        getView().findViewById(R.id.layout_top_sticky).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPromoteRequest(Constant.PROMOTE_TYPE_TOP_STICKY);
            }
        });
    }

    @Override
    public int layoutRes() {
        return R.layout.fragment_promote_article;
    }


    /**
     * Each call sends a new, independent request; the reply is handled asynchronously.
     */
    protected void sendPromoteRequest(String type) {
        MyActionService service = ServiceManager.sharedInstance().getServiceHandler().create(MyActionService.class);
        Call<ResponseWrapper<Model>> call = service.postPromoteLeasehold(mLeaseholdId, type);

        call.enqueue(new ResponseHandler<ResponseWrapper<Model>>() {
            @Override
            public void onResponseParsed(Call<ResponseWrapper<Model>> call, Response<ResponseWrapper<Model>> response) {
                // Success, "already promoted" and "not enough score" each show their own message;
                // any other status code shows nothing from this handler.
                if (response.code() == MyActionService.PROMOTE_LEASEHOLD_RESP_STATUS_OK) {
                    onShowMessage(Util.getString(R.string.msg_success), Util.getString(R.string.msg_ok), null);
                } else if (response.code() == MyActionService.PROMOTE_LEASEHOLD_RESP_STATUS_ERROR_ALREADY_PROMOTED) {
                    onShowMessage(Util.getString(R.string.promote_already_in_promotion), Util.getString(R.string.msg_ok), null);
                }
                // A separate if rather than an else-if, so this check runs even after one of the
                // two branches above has shown a dialog.
                if (response.code() == MyActionService.PROMOTE_LEASEHOLD_RESP_STATUS_ERROR_NOT_ENOUGH_SCORE) {
                    onShowMessage(Util.getString(R.string.promote_not_enough_credit), Util.getString(R.string.msg_ok), null);
                }
            }
        });
    }
}
