/*
 * Shows the signed-in user's profile page, with portrait, name and credit, and menu rows that
 * start other activities. The root view is inflated once. initView looks up the widgets and wires
 * the click listener. It also hides the credit and face rows for role 2. onResume fills the name,
 * credit and portrait from UserService each time the page returns.
 */
package com.alnelin.acspider.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.alnelin.acspider.Application;
import com.alnelin.acspider.R;
import com.alnelin.acspider.activity.FrHandleActivity;
import com.alnelin.acspider.activity.MallActivity;
import com.alnelin.acspider.activity.ReleaseNoticeActivity;
import com.alnelin.acspider.activity.SettingActivity;
import com.alnelin.acspider.dao.AcspiderUser;
import com.alnelin.acspider.service.UserService;
import com.alnelin.acspider.util.Factory;
import com.alnelin.util.BitmapCache;
import com.alnelin.widget.LoadImageView;

public class MineFragment extends Fragment {

    /**
     * Created lazily by getImagerLoader and then kept for the fragment's lifetime.
     */
    private ImageLoader mImageLoader;

    /**
     * Set only on the first inflation; later onCreateView calls keep the first inflater's context.
     */
    Context mContext;
    View mRootView;
    private TextView mPersonName;
    private TextView mPersonCredit;
    private LinearLayout mLinearFr;
    private LoadImageView mPersonPortrait;

    /**
     * Shared by every menu row; the row's view id selects which activity to start.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mine_item_mall:
                    startActivity(new Intent(mContext, MallActivity.class));
                    break;
                case R.id.mine_item_notice:
                    startActivity(new Intent(mContext, ReleaseNoticeActivity.class));
                    break;
                case R.id.mine_item_fr:
                    Intent intent = new Intent(mContext, FrHandleActivity.class);
                    // Starts the face activity in its add-face mode.
                    intent.putExtra("mode", FrHandleActivity.MODE_ADDFACE);
                    startActivity(intent);
                    break;
                case R.id.mine_item_setting:
                    startActivity(new Intent(mContext, SettingActivity.class));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView != null) {
            // view已被添加过一次，不能再添加
            if (mRootView.getParent() != null) {
                ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            }
        } else {
            mRootView = inflater.inflate(R.layout.fragment_mine, container, false);
            // Must be set before initView and before any onResume, because the click handler and
            // loadPersonData both use it.
            mContext = inflater.getContext();
            initView();
        }
        return mRootView;
    }

    // 初始化
    private void initView() {

        mPersonPortrait = (LoadImageView) mRootView.findViewById(R.id.mine_portrait);
        mPersonName = (TextView) mRootView.findViewById(R.id.mine_name);
        mPersonCredit = (TextView) mRootView.findViewById(R.id.mine_credit);
        mLinearFr = ((LinearLayout) mRootView.findViewById(R.id.mine_item_fr));

        mRootView.findViewById(R.id.mine_item_mall).setOnClickListener(mItemClickListener);
        mRootView.findViewById(R.id.mine_item_membercenter).setOnClickListener(mItemClickListener);
        mRootView.findViewById(R.id.mine_item_notice).setOnClickListener(mItemClickListener);
        try {
            // The current user is found from the first login-user row. An empty login table throws
            // here and is caught below, as is a null role id.
            AcspiderUser currentUser = Factory.getAcspiderUserDao().load(Factory.getLoginUserDao().loadAll().get(0).getAcspideruserid());
            // Role 2 hides the credit text and the face row. Any other role, or no matching user,
            // shows the face row and makes it clickable.
            if (currentUser != null && currentUser.getRoleId().intValue() == 2) {
                mPersonCredit.setVisibility(View.GONE);
                mLinearFr.setVisibility(View.GONE);
            } else
            {
                mLinearFr.setVisibility(View.VISIBLE);
                mLinearFr.setOnClickListener(mItemClickListener);
            }
        }
        catch (Exception e)
        {
            // On failure only a toast appears; the face row keeps its layout visibility and gets
            // no click listener.
            Toast.makeText(getActivity(),R.string.acspider_data_fail,Toast.LENGTH_SHORT).show();
        }

        // Wired after the try block so the settings row works even when the user lookup fails.
        mRootView.findViewById(R.id.mine_item_setting).setOnClickListener(mItemClickListener);
    }

    /**
     * Called on every resume. It changes nothing when UserService has no current user.
     */
    private void loadPersonData() {
        AcspiderUser user = UserService.getInstance().getCurrentUser();
        if (user != null) {

            String url = "http://xxxx";
            mPersonPortrait.setImageUrl(url, getImagerLoader());
            mPersonName.setText(user.getName());
            Integer credit = 0;  // 需要从数据库中读取
            // The label, a space and the number are joined; with credit 0 this gives the credit
            // label followed by " 0".
            String creditString = mContext.getString(R.string.credit) + " " + credit;
            mPersonCredit.setText(creditString);


        }

    }


    /**
     * Builds the loader on first use from the application's request queue and shared bitmap cache,
     * then returns the same instance afterwards.
     */
    public ImageLoader getImagerLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(Application.getInstance().getRequestQueue(), BitmapCache.getInstance(Application.getInstance()));
        }
        return mImageLoader;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so the views that loadPersonData writes to already exist.
        loadPersonData();
    }
}
