/*
 * Shows a paged, searchable list of notices split by notice type. onCreateView wires up the views
 * and then fetches the types; that reply fills noticeTypeListWork. On the UI thread, setNoticeType
 * lays out the horizontal type grid, copies the list into myNoticeTypeListWork and loads page 1 of
 * the first type. Each page request goes through getNoticeListData: its reply is parsed into the
 * staging list noticeListWork, and setNoticeListData appends that page to myNoticeListWork, which
 * the list adapter shows. Type clicks, searches and clearing a search reset pageNum and both lists
 * before loading, while scrolling to the bottom loads further pages until listTotalCount rows are
 * shown.
 */
package com.cynolio.ipy_android.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.MoreActivity;
import com.cynolio.ipy_android.entity.WorkMoudle;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.LoadingDialog;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.cynolio.ipy_android.wxapi.WXUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllNoticeListFragment extends Fragment
{
    public static final String TAG = "AllNoticeListFragment";
    // 判断fragment是否隐藏
    private boolean isHidden = false;
    //三级标题
    private TextView titleView;
    // 左上角返回nbutton
    private LinearLayout back;

    //搜索相关view
    private EditText searchEdit;
    //搜索icon
    private ImageView searchIcon;
    // 取消
    private TextView cancel;
    // 完成
    private TextView done;
    // 清除搜索文本
    private ImageView clearText;
    /**
     * Row that undoes a search; it is shown after an IME search and hidden when the type changes
     * or when it is tapped.
     */
    private LinearLayout cancelSearchResult;

    // listview
    private ListView noticeListView;
    /**
     * Horizontal strip of notice types; setNoticeType sets its width and column count from the
     * number of types.
     */
    private GridView noticeTypeView;
    // icon
    private ImageView noticeListIamge;
    // 标题
    private TextView noticeListTitle;
    // 时间
    private TextView noticeListTime;
    // 查看数量
    private TextView noticeListSeeCount;
    // 公告类型
    private TextView noticeListType;
    // 当前选中的公告类型position
    private int noticeListTypePosition = 0;
    // 设置adapter
    private BaseAdapter noticeListAdapter;
    /**
     * Adapter for the type strip; it reads myNoticeTypeListWork and highlights the cell at
     * noticeListTypePosition.
     */
    private BaseAdapter notice_type_adapter;
    // listview数据源
    final ArrayList<WorkMoudle> noticeListWork = new ArrayList<WorkMoudle>();
    /**
     * All rows shown so far, across every loaded page; the list adapter reads only this list,
     * while noticeListWork holds just the latest page until setNoticeListData appends it.
     */
    private ArrayList<WorkMoudle> myNoticeListWork = new ArrayList<WorkMoudle>();
    // 公告类型listview数据源
    final ArrayList<WorkMoudle> noticeTypeListWork = new ArrayList<WorkMoudle>();
    /**
     * Copy of noticeTypeListWork taken in setNoticeType; the type adapter and every reload read
     * the selected type's id from here, so indexing it needs the types to have loaded first.
     */
    private ArrayList<WorkMoudle> myNoticeTypeListWork = new ArrayList<WorkMoudle>();
    
    public Context mContext;

    /**
     * Last page number requested; 0 means none yet, and getNoticeListData adds one before sending,
     * so a reset followed by a load asks for page 1.
     */
    public int pageNum = 0;
    /**
     * Row count over all pages, taken from the server's total field; the scroll listener stops
     * paging once this many rows are in the list.
     */
    public int listTotalCount = 0;
    // 是否在加载数据
    private boolean isLoading = false;

    /**
     * Order matters here: the views and adapters must exist before getNoticeType runs, because its
     * reply calls setNoticeType, which sets the adapter and starts the first list load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_all_notice, container, false);
        mContext = getActivity();

        initTopBar(view);
        initSearchView(view);
        initNoticeTypeView(view);
        initNoticeListView(view);
        // Scroll paging is only registered on API 23 and up, so older devices load only page 1 of
        // each type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initListScrollChange();
        }

        getNoticeType();

        return view;
    }

    private void initTopBar(View view) {
        back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back closes the hosting MoreActivity rather than popping the fragment.
                MoreActivity.getActivity().finish();
            }
        });

        titleView = view.findViewById(R.id.title);
        titleView.setText("更多动态");

        cancel = view.findViewById(R.id.cancel);
        done = view.findViewById(R.id.done);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
    }
    
    private void initSearchView(View view) {
        searchEdit = view.findViewById(R.id.search_et_input);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // A search restarts paging: both lists are
                // cleared and pageNum is reset, so the reply is page 1 of the current type with
                // the typed title. Returning false leaves the key event to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    myNoticeListWork.clear();
                    noticeListWork.clear();
                    pageNum = 0;
                    getNoticeListData(myNoticeTypeListWork.get(noticeListTypePosition).getParams());
                    // 显示清除搜索内容按钮
                    cancelSearchResult.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        searchIcon = view.findViewById(R.id.search_icon);

        // Shows the clear icon only while the box holds text; the null checks cover edits made
        // before clearText is looked up below.
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (s.toString().equals(""))
                {
                    if (null != clearText)
                    {
                        clearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (null != clearText)
                    {
                        clearText.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        clearText = view.findViewById(R.id.clear_text);
        clearText.setVisibility(View.GONE);
        clearText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Emptying the text fires the watcher, which hides the icon; the list is not
                // reloaded.
                searchEdit.setText("");
            }
        });
        cancelSearchResult = view.findViewById(R.id.cancel_search_result);
        cancelSearchResult.setVisibility(View.GONE);
        cancelSearchResult.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text is emptied first so getNoticeListData sends no title filter, and page 1
                // of the selected type is fetched unfiltered.
                searchEdit.setText("");
                myNoticeListWork.clear();
                noticeListWork.clear();
                pageNum = 0;
                getNoticeListData(myNoticeTypeListWork.get(noticeListTypePosition).getParams());
                // 隐藏清除搜索内容按钮
                cancelSearchResult.setVisibility(View.GONE);
            }
        });
    }
    
    private void initNoticeTypeView(View view) {
        noticeTypeView = view.findViewById(R.id.horizontal_notice_type);
        noticeTypeView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // 设置当前选中公告类型
                noticeListTypePosition = position;
                // Redraws the type cells so that only the new position gets the selected
                // background.
                notice_type_adapter.notifyDataSetChanged();
                // 清除搜索框内容
                searchEdit.setText("");

                myNoticeListWork.clear();
                noticeListWork.clear();
                pageNum = 0;
                // position equals the noticeListTypePosition just set, so this loads page 1 of the
                // clicked type with the search box already emptied.
                getNoticeListData(myNoticeTypeListWork.get(position).getParams());
                // 隐藏清除搜索内容按钮
                cancelSearchResult.setVisibility(View.GONE);
            }
        });

        notice_type_adapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return myNoticeTypeListWork.size();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if(convertView == null)
                {
                    convertView = inflater.inflate(R.layout.horizontal_notice_types, null);
                }
                String noticeType = myNoticeTypeListWork.get(position).getTitle();
                // noticeListType is a field but is reassigned on each bind, so it only points at
                // the cell bound last.
                noticeListType = convertView.findViewById(R.id.horizontal_work_text);
                noticeListType.setText(noticeType);

                // Selection is decided on every bind, so a recycled cell always has both its
                // background and its text color reset.
                if(noticeListTypePosition == position)
                {
                    convertView.setBackground(getResources().getDrawable(R.drawable.horizontal_notice_type_selected_shape));
                    noticeListType.setTextColor(getResources().getColor(R.color.notice_type_text));
                }
                else
                {
                    convertView.setBackground(getResources().getDrawable(R.drawable.horizontal_notice_type_shape));
                    noticeListType.setTextColor(getResources().getColor(R.color.public_gray_dark));
                }

                return convertView;
            }
        };
    }
    
    private void initNoticeListView(View view) {
        noticeListView = view.findViewById(R.id.notice_list_view);
        noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 打开小程序中的公告详情
                StringBuffer buffer = new StringBuffer();
                // Builds a JSON string holding the mini program id and a path whose id query
                // parameter is the tapped notice's id from myNoticeListWork, then hands it to
                // WXUtil with MainActivity as the host.
                buffer.append("{\"appId\":\"MINI_PROGRAM_APP_ID\",\"path\":\"pages/home/home?id=")
                        .append(myNoticeListWork.get(position).getParams())
                        .append("&path=app_noticeDetail&fromapp=true\"}");
                WXUtil.openMiniProgram(MainActivity.getActivity(), buffer.toString());
            }
        });

        noticeListAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return myNoticeListWork.size();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if(convertView == null)
                {
                    convertView = inflater.inflate(R.layout.notice_list_items, null);
                }

                noticeListIamge = convertView.findViewById(R.id.notice_item_image);
                String imageUrl = myNoticeListWork.get(position).getImageUrl();

                // Loads the cover image with corners rounded to a 20 px radius; the image, title,
                // time and count fields are also reassigned on each bind.
                Glide.with(getContext()).load(imageUrl).apply(RequestOptions.bitmapTransform(new RoundedCorners(20))).into(noticeListIamge);
                noticeListTitle = convertView.findViewById(R.id.notice_item_title);
                noticeListTitle.setText(myNoticeListWork.get(position).getTitle());
                noticeListTime = convertView.findViewById(R.id.notice_item_time);
                noticeListTime.setText(myNoticeListWork.get(position).getTime());

                noticeListSeeCount = convertView.findViewById(R.id.notice_item_see_count);
                noticeListSeeCount.setText(myNoticeListWork.get(position).getCount());

                return convertView;
            }
        };
    }

    // 监听listview滑动到临近底部的功能
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initListScrollChange() {
        noticeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page only while fewer rows are shown than the server total and no
                // request is in flight; with a total of 25 and 10 rows loaded, row index 9 being
                // the last visible one requests page 2.
                if(totalItemCount < listTotalCount && isLoading == false) {
                    if (noticeListView.getLastVisiblePosition() + 1 == totalItemCount) {
                        getNoticeListData(myNoticeTypeListWork.get(noticeListTypePosition).getParams());
                    }
                }
            }
        });
    }

    // 查询公告类别
    private void getNoticeType() {
        // Empties the staging list so that a repeated call does not append duplicate types.
        noticeTypeListWork.clear();
        // Sends the platform token from CommonUtil as a token header, along with
        // containsSystemNotice set to 1.
        OkHttpUtils.get().url(UrlUtil.getNoticeType()) // 公告类别
                .addHeader("token", CommonUtil.getUCToken())
                .addParams("containsSystemNotice", "1")
                .build().execute(new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                Log.e(TAG, "获取公告类别失败 ：" + e.getMessage());
                Toast.makeText(mContext, "获取公告类别失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String s) {
                Log.e(TAG, "获取公告类别成功");
                Log.e(TAG, "notice type response = " + s);
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    // isSucceed is compared as text, so a boolean or string false both stop here;
                    // a missing key throws JSONException, which is only printed.
                    if(jsonObj.get("isSucceed").toString().equals("false")) {
                        Toast.makeText(mContext, "获取公告类别失败", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONArray topicListJson = jsonObj.getJSONArray("rows");
                    Log.e(TAG,"topic list lengh = " + topicListJson.length());
                    // Each row becomes a WorkMoudle whose title is the type name and whose params
                    // hold the type id, later sent as noticeTypeId.
                    for(int i = 0; i < topicListJson.length(); i++) {
                        JSONObject noticeObj = topicListJson.getJSONObject(i);
                        WorkMoudle workData = new WorkMoudle();
                        workData.setTitle(noticeObj.get("noticeTypeName").toString());
                        workData.setParams(noticeObj.get("noticeTypeId").toString());
                        noticeTypeListWork.add(workData);
                    }

                    // The grid layout and adapter are touched only on the UI thread, through
                    // MainActivity.
                    MainActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setNoticeType();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
    private void getNoticeListData(String type) {
        // isLoading blocks further scroll-triggered loads until setNoticeListData clears it.
        isLoading = true;
        // A new dialog is made for each request, and the callback below dismisses it on each of
        // its exits.
        final LoadingDialog loadingDialog = new LoadingDialog(mContext, "加载中...");
        loadingDialog.show();
        // 接口默认第一页数据从1开始
        pageNum += 1;
        // The staging list is emptied so that it holds only this page when the reply is parsed.
        noticeListWork.clear();
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", pageNum + "");
        // Pages are 10 rows; noticeTypeId picks the type, and title is added only when the search
        // box is non-empty.
        params.put("pageSize", "10");
        params.put("noticeTypeId", type);

        if (searchEdit != null && !searchEdit.getText().toString().equals(""))
        {
            params.put("title", searchEdit.getText().toString());
        }
        OkHttpUtils.get().url(UrlUtil.getNoticeList()) // 公告列表地址
                .addHeader("token", CommonUtil.getUCToken())
                .params(params)
                .build().execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取公告信息失败 ：" + e.getMessage());
                        Toast.makeText(mContext, "获取新公告息失败", Toast.LENGTH_SHORT).show();
                        // On failure the dialog is dismissed and a toast is shown; the rows
                        // already shown stay as they were.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onResponse(String s) {
                        Log.e(TAG, "获取公告信息成功");
                        Log.e(TAG, "notice response = " + s);

                        // When CommonUtil.checkToken returns true for the reply, the reply is
                        // dropped without parsing; MoreActivity is passed to that check.
                        if (CommonUtil.checkToken(s, MoreActivity.getActivity())) {
                            loadingDialog.dismiss();
                            return;
                        }

                        try {
                            JSONObject jsonObj = new JSONObject(s);
                            // A false isSucceed ends the load with the shown rows unchanged.
                            if(jsonObj.get("isSucceed").toString().equals("false")) {
                                loadingDialog.dismiss();
                                return;
                            }

                            // 所有页数据的总长
                            listTotalCount = jsonObj.getInt("total");

                            JSONArray topicListJson = jsonObj.getJSONArray("rows");
                            Log.e(TAG,"notice list lengh = " + topicListJson.length());
                            for(int i = 0; i < topicListJson.length(); i++) {
                                JSONObject noticeObj = topicListJson.getJSONObject(i);
                                WorkMoudle workData = new WorkMoudle();
                                workData.setTitle(noticeObj.get("title").toString());
                                workData.setImageUrl(noticeObj.get("coverPicUrl").toString());
                                // noticeTime is cut to its first ten characters and previewNumber
                                // is formatted by getNoticeSeeCount; params keeps the notice id
                                // used when a row is tapped.
                                workData.setTime(getNoticeTime(noticeObj.getString("noticeTime")));
                                workData.setCount(getNoticeSeeCount(noticeObj.getInt("previewNumber")));
                                workData.setParams(noticeObj.getString("id"));
                                noticeListWork.add(workData);
                            }

                            // The page is appended to the shown list on the UI thread in
                            // setNoticeListData.
                            MainActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setNoticeListData();
                                }
                            });

                            loadingDialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                        }

                    }
                });
    }
    
    private void setNoticeType() {
        // Returns when the fragment is no longer attached, since getResources would throw without
        // a host.
        if(!isAdded()) {
            return;
        }

        // Grid width is one cell plus one spacing per type, plus a margin. With cells of 80 px,
        // spacing of 10 px, a 16 px margin and 5 types, it is 90 * 5 + 16 = 466 px, and one column
        // per type keeps all types in one row.
        int w = (int)getResources().getDimension(R.dimen.horizontal_notice_type_width)
                + (int)getResources().getDimension(R.dimen.horizontal_notice_type_padding);
        int gridviewWidth = w * (noticeTypeListWork.size()) + (int)getResources().getDimension(R.dimen.public_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        noticeTypeView.setLayoutParams(params);
        noticeTypeView.setColumnWidth((int)getResources().getDimension(R.dimen.horizontal_notice_type_width));
        noticeTypeView.setHorizontalSpacing((int)getResources().getDimension(R.dimen.horizontal_notice_type_padding));
        noticeTypeView.setStretchMode(GridView.NO_STRETCH);
        noticeTypeView.setNumColumns(noticeTypeListWork.size());

        // This is a shallow copy, so the adapter's list is untouched if a later getNoticeType
        // clears noticeTypeListWork.
        myNoticeTypeListWork = (ArrayList<WorkMoudle>) noticeTypeListWork.clone();
        // An empty type list makes the get(0) below throw IndexOutOfBoundsException.
        noticeTypeView.setAdapter(notice_type_adapter);
        // 默认加载第一个公告类别
        getNoticeListData(myNoticeTypeListWork.get(0).getParams());
    }

    private void setNoticeListData() {
        // Appends the staged page. pageNum 1 means a fresh list (first load or a reset), so the
        // adapter is attached; later pages only refresh it, which keeps the scroll position.
        myNoticeListWork.addAll(noticeListWork);
        // 第一次设置 就setAdapter
        if(pageNum == 1) {
            noticeListView.setAdapter(noticeListAdapter);
        } else {
            // 分页数据 就notifyDataSetChanged
            noticeListAdapter.notifyDataSetChanged();
        }

        isLoading = false;
    }

    /**
     * 设置list的高度以显示所有list item（list放在scrollView中）
     * @param listView
     */
    public void setNoticeListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter adapter = listView.getAdapter();

        // Without an adapter there is nothing to measure, so the height is left unchanged.
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        // Each row is built fresh with no recycled view and measured with an unspecified size,
        // giving its natural height.
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回对应的Adapter中的数据数量
            // listAdapter.getView(i, null, listView)每个list item的层次
            View listItem = adapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        // With 3 rows of 100 px and a 2 px divider, the height becomes 300 + 2 * 3 = 306 px.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // listView.getDividerHeight()获取子项间分隔符的高度
        // params.height设置对应的ListView的高度
        params.height = totalHeight
                + (listView.getDividerHeight() * (adapter.getCount()));
        listView.setLayoutParams(params);
    }

    //重新显示到最上层时调用
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    // 取公告时间
    private String getNoticeTime(String date) {
        // Keeps the first ten characters; a shorter string throws StringIndexOutOfBoundsException.
        return date.substring(0, 10);
    }

    private String getNoticeSeeCount(int previewNumber) {
        // Counts up to and including 10000 are shown as is; above that the value is shown in units
        // of 10000 followed by w+.
        String count = "" + previewNumber;
        if (previewNumber > 10000) {
            // 12345 gives 1.2345, formatted as 1.23 and shown as 1.23w+; 15000 gives 1.50, trimmed
            // to 1.5w+; 20000 gives 2.00, whose zeros and then dot are stripped to give 2w+.
            double result = previewNumber / 10000.0;
            DecimalFormat df = new DecimalFormat("#0.00");
            String resultstr = df.format(result);
            // Trimming runs only when a dot is present, so the zeros are removed only after it;
            // 100000 gives 10.00, which becomes 10w+.
            if (resultstr.indexOf(".") > 0) {
                //正则表达
                resultstr = resultstr.replaceAll("0+?$", "");//去掉后面无用的零
                resultstr = resultstr.replaceAll("[.]$", "");//如小数点后面全是零则去掉小数点
            }
            count = resultstr + 'w' + '+';
        }
        return count;
    }
}
