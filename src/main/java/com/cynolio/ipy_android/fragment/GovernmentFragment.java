/*
 * Builds a government-services screen with a top banner of shortcuts, a common-services grid, a
 * consultation image, a service-guide grid filled from a server, and an interaction grid.
 * onCreateView inflates the layout, sizes images from the screen width, finds the grids and
 * creates their adapters; onResume then refills each grid's source list (cyfw, bszn, zmhd). Each
 * set...GridData method sizes its grid, copies the source list into the matching my... list and
 * attaches the adapter, so the adapters must exist before onResume runs. Taps either open
 * UrlForRealNameActivity with a URL plus token parameters, go through
 * CommonUtil.doGridClickAction, or open a mini program through WXUtil.
 */
package com.cynolio.ipy_android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.entity.WorkMoudle;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.cynolio.ipy_android.wxapi.WXUtil;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GovernmentFragment extends Fragment {
    private LinearLayout topBg;
    private GridView cyfwGridView;
    /**
     * cyfwText and cyfwIcon are reassigned on every getView call, so they only ever refer to the
     * views of the tile bound most recently.
     */
    private TextView cyfwText;
    private ImageView cyfwIcon ;
    /**
     * Each adapter is created in its init method but only attached to its grid in the matching
     * set...GridData method.
     */
    private BaseAdapter cyfwGridAdaper;
    private ImageView yuyuebanli;
    private ImageView zaixianbanli;
    private ImageView jiqiren;
    private EditText searchInput;
    private ImageView zwzx;
    private GridView bsznGridView;
    private TextView bsznText;
    private BaseAdapter bsznGridAdaper;
    private ImageView dafen;
    private GridView zmhdGridView;
    private TextView zmhdTitle;
    private TextView zmhdSubTitle;
    private BaseAdapter zmhdGridAdaper;
    private View zmhdLine;
    private static final String TAG = "GovernmentFragment";


    /**
     * Source lists are final and are cleared and refilled on every resume. Adapters never read
     * them directly.
     */
    final ArrayList<WorkMoudle> cyfw = new ArrayList<>();
    /**
     * Read by the cyfw adapter and click listener through the field. setCyfwGridData replaces it
     * with a new list rather than changing it, and the anonymous adapter picks up the new object
     * on its next call.
     */
    private ArrayList<WorkMoudle> myCyfw = new ArrayList<>();

    final ArrayList<WorkMoudle> bszn = new ArrayList<>();
    private ArrayList<WorkMoudle> myBszn = new ArrayList<>();

    final ArrayList<WorkMoudle> zmhd = new ArrayList<>();
    private ArrayList<WorkMoudle> myZmhd = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_government, container, false);
        // These init calls only find views, size them and create listeners and adapters. Grid data
        // arrives later, in onResume, so every grid starts empty.
        initTopView(view);
        initCyfwGridView(view);
        initZwzx(view);
        initBsznGridView(view);
        initZmhdView(view);
        return view;
    }

    private void initTopView(View view){
        topBg = (LinearLayout) view.findViewById(R.id.zwfw_bg);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topBg.getLayoutParams();
        // Banner height is the width divided by 2.3. For example, a 1080 px wide screen gives 1080
        // / 2.3 = 469.56, truncated to 469.
        lp.height = (int) (screenWidth / 2.3);
        topBg.setLayoutParams(lp);


        // Gives the shared height of the two shortcut images: the width minus two public margins
        // and one small margin, divided by four. If those margins were 30 and 15 px, a 1080 px
        // screen would give (1080 - 60 - 15) / 4 = 251.
        int height = (int) ((screenWidth - 2 * getResources().getDimension(R.dimen.public_margin) -
                getResources().getDimension(R.dimen.public_margin_small)) / 4);

        zaixianbanli = (ImageView) view.findViewById(R.id.zaixianbanli);
        zaixianbanli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full URL is the online-handling base URL followed by token parameters from
                // CommonUtil. It is passed as "wholeUrl", with a fixed page title, to
                // UrlForRealNameActivity.
                String wholeUrl = UrlUtil.getZxbl() + CommonUtil.getUCTokenParams(MainActivity.getActivity());
                Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                intent.putExtra("wholeUrl", wholeUrl);
                intent.putExtra("title", "在线办理");
                startActivity(intent);
            }
        });
        // The same computed height is applied to both shortcut images so they line up.
        ViewGroup.LayoutParams lp2 = zaixianbanli.getLayoutParams();
        lp2.height = height;
        zaixianbanli.setLayoutParams(lp2);

        yuyuebanli = (ImageView) view.findViewById(R.id.yuyuebanli);
        yuyuebanli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String wholeUrl = UrlUtil.getYybl() + CommonUtil.getUCTokenParams(MainActivity.getActivity());
                Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                intent.putExtra("wholeUrl", wholeUrl);
                intent.putExtra("title", "预约办理");
                startActivity(intent);
            }
        });
        ViewGroup.LayoutParams lp3 = yuyuebanli.getLayoutParams();
        lp3.height = height;
        yuyuebanli.setLayoutParams(lp3);

        jiqiren = (ImageView) view.findViewById(R.id.jiqiren);
        Glide.with(MainActivity.getActivity()).load(R.mipmap.jiqiren).into(jiqiren);
        jiqiren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The JSON string carries the mini program's appId and page path. The consultation
                // image uses the same payload.
                WXUtil.openMiniProgram(MainActivity.getActivity(),
                        "{\"appId\":\"gh_placeholder\",\"path\":\"pages/home/home?path=app_robot&fromapp=true\"}");
            }
        });

        searchInput = (EditText) view.findViewById(R.id.search_et_input);
        // The search field behaves as a button. A click opens the guide page with token
        // parameters, and nothing typed into the field is read here.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String wholeUrl = UrlUtil.getBszn() + CommonUtil.getUCTokenParams(MainActivity.getActivity());
                Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                intent.putExtra("wholeUrl", wholeUrl);
                intent.putExtra("title", "办事指南");
                startActivity(intent);
            }
        });
    }

    private void initCyfwGridView(View view){
        cyfwGridView = (GridView) view.findViewById(R.id.zwfw_cyfu_grid);
        cyfwGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes myCyfw, the list the adapter draws from. The whole stored
                // title, including the part after the comma, and the params JSON are handed to
                // doGridClickAction.
                CommonUtil.doGridClickAction(myCyfw.get(position).getTitle(), myCyfw.get(position).getParams(), MainActivity.getActivity());
            }
        });
        cyfwGridAdaper = new BaseAdapter() {
            @Override
            public int getCount() {
                // The count follows myCyfw, so the grid shows nothing until setCyfwGridData has
                // copied the source list.
                return (myCyfw.size());
            }

            @Override
            public Object getItem(int position) {
                // The click listeners index the my... lists by position themselves, so getItem and
                // getItemId are not used for lookups.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                LayoutInflater minflater =  getActivity().getLayoutInflater();
                // A recycled convertView is reused. Otherwise a new tile is inflated without a
                // parent.
                if(convertView==null){
                    convertView = minflater.inflate(R.layout.zwfw_cyfw_grid_items, null);
                }
                // Titles are stored as "label,action", and only the text before the first comma is
                // shown. For example, "人社服务,inner_link" displays as "人社服务".
                String title =myCyfw.get(position).getTitle().split(",")[0];
                cyfwText=(TextView)convertView.findViewById(R.id.work_text);
                cyfwText.setText(title);
                cyfwIcon=(ImageView)convertView.findViewById(R.id.work_icon);
                // The icon drawable is set as the image view's background, not as its source.
                cyfwIcon.setBackground(myCyfw.get(position).getDrawable());
                return  convertView;
            }
        };
    }

    private void initZwzx(View view){
        zwzx = (ImageView) view.findViewById(R.id.zwfw_zwzx);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Height is the width divided by 3.5, so a 1080 px screen gives 308.57, truncated to 308.
        int height = (int) (screenWidth / 3.5);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) zwzx.getLayoutParams();
        lp.height = height;
        zwzx.setLayoutParams(lp);
        zwzx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXUtil.openMiniProgram(MainActivity.getActivity(),
                        "{\"appId\":\"gh_placeholder\",\"path\":\"pages/home/home?path=app_robot&fromapp=true\"}");
            }
        });
    }

    private void initBsznGridView(View view) {
        bsznGridView = (GridView) view.findViewById(R.id.zwfw_bszn_grid);
        bsznGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes myBszn, the list the adapter draws from. Folder and guide names
                // are appended, encoded, as extra query parameters after the token params; 更多 has
                // none and opens the whole guide page, as the search field does.
                String wholeUrl =
                        UrlUtil.getBszn() + CommonUtil.getUCTokenParams(MainActivity.getActivity())
                                + (myBszn.get(position).getGuideName() == null ? "" : "&folderName=" + Uri.encode(myBszn.get(position).getFolderName()) + "&guideName=" + Uri.encode(myBszn.get(position).getGuideName()));
                Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                intent.putExtra("wholeUrl", wholeUrl);
                intent.putExtra("title", "办事指南");
                startActivity(intent);
            }
        });
        bsznGridAdaper = new BaseAdapter() {
            @Override
            public int getCount() {
                // The count includes the trailing 更多 tile that the response handler appends.
                return myBszn.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                LayoutInflater minflater =  getActivity().getLayoutInflater();
                if(convertView==null){
                    convertView = minflater.inflate(R.layout.zwfw_bszn_grid_items, null);
                }
                // Guide titles come straight from the server's guideName and are shown unsplit,
                // unlike the other two grids.
                String title =myBszn.get(position).getTitle();
                bsznText=(TextView)convertView.findViewById(R.id.bszn_text);
                bsznText.setText(title);
                return  convertView;
            }
        };
    }

    private void initZmhdView(View view){
        dafen = (ImageView) view.findViewById(R.id.zwfw_dafen);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Height is the width divided by 4.42, so a 1080 px screen gives 244.34, truncated to 244.
        int height = (int) (screenWidth / 4.42);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dafen.getLayoutParams();
        lp.height = height;
        dafen.setLayoutParams(lp);
        dafen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        zmhdGridView = (GridView) view.findViewById(R.id.zwfw_zmhd_grid);
        zmhdGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommonUtil.doGridClickAction(myZmhd.get(position).getTitle(), myZmhd.get(position).getParams(), MainActivity.getActivity());
            }
        });
        zmhdGridAdaper = new BaseAdapter() {
            @Override
            public int getCount() {
                return myZmhd.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                LayoutInflater minflater =  getActivity().getLayoutInflater();
                if(convertView==null){
                    convertView = minflater.inflate(R.layout.zwfw_zmhd_grid_items, null);
                }
                zmhdLine = convertView.findViewById(R.id.zmhd_line);
                // The divider is hidden at odd positions (1, 3) and shown at even ones (0, 2). For
                // example, position 1 gives (1 + 1) % 2 == 0, so it is hidden.
                if ((position + 1) % 2 == 0) {
                    zmhdLine.setVisibility(View.GONE);
                } else {
                    zmhdLine.setVisibility(View.VISIBLE);
                }
                // The title follows the same "label,action" convention as the common-services
                // grid. The subtitle below is shown whole.
                String title =myZmhd.get(position).getTitle().split(",")[0];
                zmhdTitle=(TextView)convertView.findViewById(R.id.zmhd_title);
                zmhdTitle.setText(title);
                String subTitle = myZmhd.get(position).getSubTitle();
                zmhdSubTitle = (TextView)convertView.findViewById(R.id.zmhd_sub_title);
                zmhdSubTitle.setText(subTitle);
                return  convertView;
            }
        };
    }
    public void back() {

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        // Runs on every resume, not just the first. The common-services and interaction grids are
        // rebuilt at once, and the guide grid only after its network answer arrives.
        Log.e(TAG, "onResume");
        super.onResume();
        getCyfwGridData();
        getBsznGridData();
        getZmhdGridData();
    }

    private void getCyfwGridData() {
        // Clearing first keeps repeated resumes from piling up duplicate tiles.
        cyfw.clear();
        WorkMoudle newWorkMoudle = new WorkMoudle();
        newWorkMoudle.setTitle("人社服务,inner_link");
        newWorkMoudle.setImageUrl("");
        newWorkMoudle.setDrawable(getResources().getDrawable(R.mipmap.zwfw_renshe));
        // The params JSON holds a page path and a login flag. doGridClickAction interprets them
        // together with the title's suffix.
        newWorkMoudle.setParams("{\"path\":\"/iPuYang/index.html#/common?type=rs&device=app_token&\",\"login\":\"1\"}");
        cyfw.add(newWorkMoudle);

        newWorkMoudle = new WorkMoudle();
        newWorkMoudle.setTitle("民政服务,inner_link");
        newWorkMoudle.setImageUrl("");
        newWorkMoudle.setDrawable(getResources().getDrawable(R.mipmap.zwfw_minzheng));
        newWorkMoudle.setParams("{\"path\":\"/iPuYang/index.html#/common?type=mz&device=app_token&\",\"login\":\"1\"}");
        cyfw.add(newWorkMoudle);

        newWorkMoudle = new WorkMoudle();
        newWorkMoudle.setTitle("不动产服务,inner_link");
        newWorkMoudle.setImageUrl("");
        newWorkMoudle.setDrawable(getResources().getDrawable(R.mipmap.zwfw_budongchan));
        newWorkMoudle.setParams("{\"path\":\"/iPuYang/index.html#/common?type=bdc&device=app_token&\",\"login\":\"1\"}");
        cyfw.add(newWorkMoudle);

        newWorkMoudle = new WorkMoudle();
        newWorkMoudle.setTitle("公安服务,inner_link");
        newWorkMoudle.setImageUrl("");
        newWorkMoudle.setDrawable(getResources().getDrawable(R.mipmap.zwfw_gongan));
        newWorkMoudle.setParams("{\"path\":\"/iPuYang/index.html#/common?type=ga&device=app_token&\",\"login\":\"1\"}");
        cyfw.add(newWorkMoudle);

        newWorkMoudle = new WorkMoudle();
        newWorkMoudle.setTitle("公积金服务,inner_link");
        newWorkMoudle.setImageUrl("");
        newWorkMoudle.setDrawable(getResources().getDrawable(R.mipmap.zwfw_zhufanggongjijin));
        // Unlike the other entries, this one also carries a relName flag in its params.
        newWorkMoudle.setParams("{\"path\":\"/command-phone/index.html#/ipuyang/gongjijin_gongjijin?device=app_token&\",\"login\":\"1\",\"relName\":\"1\"}");
        cyfw.add(newWorkMoudle);

        newWorkMoudle = new WorkMoudle();
        newWorkMoudle.setTitle("国家政务服务,inner_link");
        newWorkMoudle.setImageUrl("");
        newWorkMoudle.setDrawable(getResources().getDrawable(R.mipmap.zwfw_guojiazhengwu));
        newWorkMoudle.setParams("{\"path\":\"/iPuYang/index.html#/common?type=zwfw&device=app_token&\",\"login\":\"1\"}");
        cyfw.add(newWorkMoudle);

        // Copies and attaches only after all six entries are built, so the grid shows a complete
        // list.
        setCyfwGridData();
    }

    private void getBsznGridData() {
        // Clearing here does not empty the visible grid. The adapter still reads the previous
        // myBszn until a successful answer calls setBsznGridData.
        bszn.clear();
        // A GET request carrying the user token as a header and asking for five rows of app type
        // "ipy".
        OkHttpUtils.get()
                .url(UrlUtil.getBsznGrid())
                .addHeader("token", CommonUtil.getUCToken())
                .addParams("apptype", "ipy")
                .addParams("rows", "5")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // Failure is only logged, and the grid keeps whatever it showed before.
                        Log.e(TAG, "获取办事指南失败 e = " + e);
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取办事指南成功, response = " + response);
                        // When checkToken returns true, the response is dropped and nothing is
                        // shown.
                        if (CommonUtil.checkToken(response, MainActivity.getActivity())) {
                            return;
                        }
                        try {
                            // Two resumes in a row send two requests; each answer starts afresh.
                            bszn.clear();
                            JSONObject resultJsonObject = new JSONObject(response);
                            // Expects an object with a "rows" array. Each row must hold string
                            // guideName and folderName values, or a JSONException skips the rest
                            // and leaves myBszn unchanged.
                            JSONArray jsonArray = resultJsonObject.getJSONArray("rows");
                            Log.e(TAG, "topic list lengh = " + jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                WorkMoudle newWorkMoudle = new WorkMoudle();
                                newWorkMoudle.setTitle(jsonObject.getString("guideName"));
                                newWorkMoudle.setGuideName(jsonObject.getString("guideName"));
                                newWorkMoudle.setFolderName(jsonObject.getString("folderName"));
                                bszn.add(newWorkMoudle);
                            }
                            // The 更多 tile has no guide or folder name, so its click sends the bare
                            // guide URL. With five rows the list holds six items, which gives two
                            // grid rows.
                            WorkMoudle newWorkMoudle1 = new WorkMoudle();
                            newWorkMoudle1.setTitle("更多");
                            bszn.add(newWorkMoudle1);

                            // Grid changes are posted to the UI thread. The isAdded check skips
                            // them when the fragment has detached before the answer arrives, since
                            // setBsznGridData needs its resources and views.
                            MainActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(isAdded()){
                                        setBsznGridData();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void getZmhdGridData() {
        zmhd.clear();
        WorkMoudle newWorkMoudle = new WorkMoudle();
        // Titles here also carry an action suffix after the comma. The params JSON gives the mini
        // program's appId and page path for doGridClickAction.
        newWorkMoudle.setTitle("给市长写信,ssp_fragment");
        newWorkMoudle.setSubTitle("给政府建言献策");
        newWorkMoudle.setParams("{\"appId\":\"gh_placeholder\",\"path\":\"pages/home/home?path=app_ssp&fromapp=true\"}");
        zmhd.add(newWorkMoudle);

        newWorkMoudle = new WorkMoudle();
        newWorkMoudle.setTitle("事件公示,mini_program");
        newWorkMoudle.setSubTitle("实时公示民众关心事件");
        newWorkMoudle.setParams("{\"appId\":\"gh_placeholder\",\"path\":\"pages/home/home?path=app_announce&fromapp=true\"}");
        zmhd.add(newWorkMoudle);

        newWorkMoudle = new WorkMoudle();
        newWorkMoudle.setTitle("在线访谈,mini_program");
        newWorkMoudle.setSubTitle("与市民在线交流");
        newWorkMoudle.setParams("{\"appId\":\"gh_placeholder\",\"path\":\"pages/home/home?path=app_activity&fromapp=true\"}");
        zmhd.add(newWorkMoudle);

        newWorkMoudle = new WorkMoudle();
        newWorkMoudle.setTitle("民意征集,mini_program");
        newWorkMoudle.setSubTitle("公告事务民众参与");
        newWorkMoudle.setParams("{\"appId\":\"gh_placeholder\",\"path\":\"pages/home/home?path=app_vote&fromapp=true\"}");
        zmhd.add(newWorkMoudle);

        // Called after all four entries are added, and it always sizes the grid for two rows.
        setZmhdGridData();
    }

    private void setCyfwGridData() {
        //设置好GridView的高度，最多两行
        int gridViewRow = (cyfw.size() <= 3)?1:2;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cyfwGridView.getLayoutParams();
        // Height is the row count times the item-height dimension. Two rows of 200 px would make
        // 400.
        lp.height = gridViewRow * ((int) getResources().getDimension(R.dimen.zwfw_cyfu_grid_view_item_height));
        cyfwGridView.setLayoutParams(lp);

        //克隆出一个可以修改的myCyfw
        myCyfw = (ArrayList<WorkMoudle>) cyfw.clone();

        // Setting the adapter again on every resume makes the grid re-read the count and rebind
        // all tiles.
        cyfwGridView.setAdapter(cyfwGridAdaper);
    }

    private void setBsznGridData() {
        //设置好GridView的高度，最多两行
        int gridViewRow = (bszn.size() <= 3)?1:2;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bsznGridView.getLayoutParams();
        // Each row is the grid-height dimension plus twice the minimum margin. For example, 40 px
        // and 5 px give 50 px per row, or 100 for two rows.
        lp.height = gridViewRow * (((int) getResources().getDimension(R.dimen.zwfw_bszn_grid_height)) + 2 * ((int) getResources().getDimension(R.dimen.public_margin_min)));
        bsznGridView.setLayoutParams(lp);

        //克隆出一个可以修改的myBszn
        myBszn = (ArrayList<WorkMoudle>) bszn.clone();

        bsznGridView.setAdapter(bsznGridAdaper);
    }

    private void setZmhdGridData() {
        //设置好GridView的高度，两行
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) zmhdGridView.getLayoutParams();
        // Always two rows, because the list is built here with exactly four entries.
        lp.height = 2 * ((int) getResources().getDimension(R.dimen.zwfw_zmhd_grid_item_height));
        zmhdGridView.setLayoutParams(lp);
        //克隆出一个可以修改的myZmhd
        myZmhd = (ArrayList<WorkMoudle>) zmhd.clone();

        // Re-attaching makes the grid rebind all four tiles from the new myZmhd.
        zmhdGridView.setAdapter(zmhdGridAdaper);
    }
}
