/*
 * Builds a local-services screen from several icon grids, a rotating notice list and a web-page
 * section, and sends taps either to CommonUtil.doGridClickAction or to UrlForRealNameActivity
 * after login and location checks. Each section keeps a working list that a get…Data method clears
 * and refills, and a my… snapshot that the matching set…Data method clones from it; adapters and
 * click listeners read only the snapshot. onCreateView must run before onResume, because the
 * set…Data methods size views and attach adapters that the init methods create. A tap that lacks
 * location permission requests it with code 103, 104 or 105, and doNext opens the same page once
 * every permission comes back granted. A Timer started in setJbzsData scrolls the notice list
 * every 3000 ms until onPause cancels it.
 */
package com.cynolio.ipy_android.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynolio.ipy_android.R;
import com.cynolio.ipy_android.activity.MainActivity;
import com.cynolio.ipy_android.activity.NewLoginActivity;
import com.cynolio.ipy_android.activity.UrlForRealNameActivity;
import com.cynolio.ipy_android.entity.WorkMoudle;
import com.cynolio.ipy_android.utils.CommonUtil;
import com.cynolio.ipy_android.utils.UrlUtil;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most activity starts, and every hop from a background thread to the UI thread, go through
 * MainActivity.getActivity() rather than this fragment's own host.
 */
public class LifeFragment extends Fragment {

    private static final String TAG = "LifeFragment";
    private LinearLayout topBg;
    private ImageView bmshBg;

    private GridView topgridView;
    private ImageView topworkIcon;
    private TextView topworkText;
    /**
     * Working list for the top grid, cleared and refilled on each resume; the grid never reads it
     * directly.
     */
    final ArrayList<WorkMoudle> toplistWork = new ArrayList<WorkMoudle>();
    /**
     * Snapshot that the top grid's adapter and click listener index by position; setTopGridData
     * replaces it with a clone, so a click position always matches the list the adapter is
     * showing.
     */
    private ArrayList<WorkMoudle> myTopListWork = new ArrayList<WorkMoudle>();
    /**
     * Built once in initTopGridView and attached again on every setTopGridData call.
     */
    private BaseAdapter top_grid_adapter;

    private GridView jtcxTopgridView;
    private ImageView jtcxTopworkIcon;
    private TextView jtcxTopworkText;
    /**
     * The top and bottom lists of this section are refilled together by getJtcxGridData, but each
     * has its own snapshot and adapter.
     */
    final ArrayList<WorkMoudle> jtcxToplistWork = new ArrayList<WorkMoudle>();
    private ArrayList<WorkMoudle> myJtcxTopListWork = new ArrayList<WorkMoudle>();
    private BaseAdapter jtcx_top_grid_adapter;

    private GridView jtcxBottomgridView;
    private TextView jtcxBottomworkText;
    private View jtcxBottomworkLine;
    final ArrayList<WorkMoudle> jtcxBottomlistWork = new ArrayList<WorkMoudle>();
    private ArrayList<WorkMoudle> myJtcxBottomListWork = new ArrayList<WorkMoudle>();
    private BaseAdapter jtcx_bottom_grid_adapter;

    private GridView yljkTopgridView;
    private ImageView yljkTopworkIcon;
    private TextView yljkTopworkText;
    final ArrayList<WorkMoudle> yljkToplistWork = new ArrayList<WorkMoudle>();
    private ArrayList<WorkMoudle> myYljkTopListWork = new ArrayList<WorkMoudle>();
    private BaseAdapter yljk_top_grid_adapter;

    private GridView yljkBottomgridView;
    private TextView yljkBottomworkText;
    private View yljkBottomworkLine;
    final ArrayList<WorkMoudle> yljkBottomlistWork = new ArrayList<WorkMoudle>();
    private ArrayList<WorkMoudle> myYljkBottomListWork = new ArrayList<WorkMoudle>();
    private BaseAdapter yljk_bottom_grid_adapter;

    private ListView jbzsListView;
    private TextView jbzsTitle;
    /**
     * Notice titles shown in the list view; each entry uses only its title.
     */
    final ArrayList<WorkMoudle> jbzsTitleList = new ArrayList<WorkMoudle>();
    private ArrayList<WorkMoudle> myJbzsTitleList = new ArrayList<WorkMoudle>();
    private BaseAdapter jbzs_list_adapter;
    /**
     * Next list position the rotation scrolls to; it is not reset when the fragment resumes, and
     * it wraps to 0 once it reaches the snapshot's size.
     */
    private int index = 0;
    /**
     * Holds only the most recent Timer; setJbzsData makes a new one on each resume.
     */
    private Timer jbzsTimer;

    private EditText searchEdit;

    private TextView bmshMoreText;
    private GridView bmshBottomgridView;
    private TextView bmshBottomworkText;
    private View bmshBottomworkLine;
    /**
     * Filled from the network response in getBmshGridData, at most four entries.
     */
    final ArrayList<WorkMoudle> bmshBottomlistWork = new ArrayList<WorkMoudle>();
    private ArrayList<WorkMoudle> myBmshBottomListWork = new ArrayList<WorkMoudle>();
    private BaseAdapter bmsh_bottom_grid_adapter;
    private TextView address;

    /**
     * Stays -1 until a bottom-grid item is tapped while logged in; it carries that position across
     * the permission dialog so doNext can rebuild the same URL for request code 104.
     */
    private int bmshPosition = - 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        // attachToRoot is false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_life, container, false);
        // These all run before onResume, which needs every view and adapter they set up.
        initTopView(view);
        initTopGridView(view);
        initJtcxGridView(view);
        initYljkGridView(view);
        initJbzsListView(view);
        initBmshView(view);
        return view;
    }

    private void initTopView(View view){
        topBg = (LinearLayout) view.findViewById(R.id.shfw_bg);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The header height follows the screen width; for example, a width of 1080 px gives 1080 /
        // 2.3 = 469.56, truncated to 469 px.
        int height = (int)(width / 2.3);
        // The cast assumes the header's parent in the layout is a RelativeLayout; any other parent
        // type throws ClassCastException here.
        RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams)topBg.getLayoutParams();
        ll.height = height;
        topBg.setLayoutParams(ll);

        searchEdit = (EditText) view.findViewById(R.id.search_et_input);
        // The search field acts as a button: a click opens a web page and never searches on the
        // typed text.
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String token = CommonUtil.getRelUCToken();
                // A null or empty token counts as logged out and leads to the login screen.
                if(token != null && ! token.equals("")) {
                    boolean hasLocation = true;
                    int per = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                    int per2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                    // Both fine and coarse location must be granted; if either is missing, both
                    // are requested together.
                    if (per != PackageManager.PERMISSION_GRANTED || per2 != PackageManager.PERMISSION_GRANTED) {
                        hasLocation = false;
                    }
                    if (hasLocation) {
                        // The token is appended with no separator, so the base URL has to end
                        // where a query parameter can start.
                        String url = UrlUtil.getShfw_bmsh_main() + "token=" + CommonUtil.getUCToken();
                        Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                        intent.putExtra("wholeUrl", url);
                        intent.putExtra("title", "便民生活");
                        MainActivity.getActivity().startActivity(intent);
                    } else{
                        // Code 105 is shared with the "more" link, and doNext opens the same main
                        // page for both.
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 105);
                    }
                } else{
                    Intent intent = new Intent(MainActivity.getActivity(), NewLoginActivity.class);
                    MainActivity.getActivity().startActivity(intent);
                }
            }
        });
    }

    private void initTopGridView(View view){
        topgridView = (GridView) view.findViewById(R.id.shfw_top_grid_view);
        topgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The full title, including the kind after the comma, is passed to
                // doGridClickAction together with the entry's params.
                CommonUtil.doGridClickAction(myTopListWork.get(position).getTitle(),myTopListWork.get(position).getParams(), MainActivity.getActivity());
            }
        });
        top_grid_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Counts the snapshot, not the working list, so refilling the working list doesn't
                // change the grid until setTopGridData runs.
                return myTopListWork.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // A recycled cell is reused when the grid supplies one, so the text and icon below
                // are set again for every position.
                if (null == convertView) {
                    convertView = inflater.inflate(R.layout.top_grid_items, null);
                }

                // Titles are stored as "label,kind" and only the part before the first comma is
                // shown; a title with no comma splits into one element and is shown whole.
                String[] split = myTopListWork.get(i).getTitle().split(",");
                // The field is reused as scratch for each bound cell, so it refers only to the
                // cell bound most recently.
                topworkText = (TextView) convertView
                        .findViewById(R.id.top_work_text);
                topworkText.setText(split[0]);

                topworkIcon = (ImageView) convertView
                        .findViewById(R.id.top_work_icon);
                topworkIcon.setBackground(myTopListWork.get(i).getDrawable());

                return convertView;
            }
        };
    }

    private void initJtcxGridView(View view){
        jtcxTopgridView = (GridView) view.findViewById(R.id.shfw_jtcx_top_grid);
        jtcxTopgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions index the snapshot for this grid, as with the top grid.
                CommonUtil.doGridClickAction(myJtcxTopListWork.get(position).getTitle(),myJtcxTopListWork.get(position).getParams(), MainActivity.getActivity());
            }
        });
        jtcx_top_grid_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return myJtcxTopListWork.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (null == convertView) {
                    convertView = inflater.inflate(R.layout.shfw_jtcx_top_grid_items, null);
                }

                String[] split = myJtcxTopListWork.get(i).getTitle().split(",");
                jtcxTopworkText = (TextView) convertView
                        .findViewById(R.id.shfw_jtcx_top_text);
                jtcxTopworkText.setText(split[0]);

                jtcxTopworkIcon = (ImageView) convertView
                        .findViewById(R.id.shfw_jtcx_top_icon);
                jtcxTopworkIcon.setBackground(myJtcxTopListWork.get(i).getDrawable());

                return convertView;
            }
        };

        jtcxBottomgridView = (GridView) view.findViewById(R.id.shfw_jtcx_bottom_grid);
        jtcxBottomgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Bottom-grid entries carry no drawable; their cells show only text.
                CommonUtil.doGridClickAction(myJtcxBottomListWork.get(position).getTitle(),myJtcxBottomListWork.get(position).getParams(), MainActivity.getActivity());
            }
        });
        jtcx_bottom_grid_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return myJtcxBottomListWork.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int i, View convertView, ViewGroup viewGroup) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (null == convertView) {
                    convertView = inflater.inflate(R.layout.shfw_jtcx_bottom_grid_items, null);
                }

                String[] split = myJtcxBottomListWork.get(i).getTitle().split(",");
                jtcxBottomworkText = (TextView) convertView
                        .findViewById(R.id.shfw_jtcx_bottom_text);
                jtcxBottomworkText.setText(split[0]);

                jtcxBottomworkLine = convertView.findViewById(R.id.shfw_jtcx_bottom_line);
                // Every second cell hides its divider: (i + 1) % 2 is 0 for positions 1, 3, 5, so
                // those hide it while 0, 2, 4 show it. Both branches are needed because a recycled
                // cell keeps whatever visibility it had before.
                if((i + 1) % 2 == 0){
                    jtcxBottomworkLine.setVisibility(View.GONE);
                } else {
                    jtcxBottomworkLine.setVisibility(View.VISIBLE);
                }

                return convertView;
            }
        };
    }

    private void initYljkGridView(View view){
        yljkTopgridView = (GridView) view.findViewById(R.id.shfw_yljk_top_grid);
        yljkTopgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CommonUtil.doGridClickAction(myYljkTopListWork.get(position).getTitle(),myYljkTopListWork.get(position).getParams(), MainActivity.getActivity());
            }
        });
        yljk_top_grid_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return myYljkTopListWork.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (null == convertView) {
                    convertView = inflater.inflate(R.layout.shfw_yljk_top_grid_items, null);
                }

                String[] split = myYljkTopListWork.get(i).getTitle().split(",");
                yljkTopworkText = (TextView) convertView
                        .findViewById(R.id.shfw_yljk_top_text);
                yljkTopworkText.setText(split[0]);

                yljkTopworkIcon = (ImageView) convertView
                        .findViewById(R.id.shfw_yljk_top_icon);
                yljkTopworkIcon.setBackground(myYljkTopListWork.get(i).getDrawable());

                return convertView;
            }
        };

        yljkBottomgridView = (GridView) view.findViewById(R.id.shfw_yljk_bottom_grid);
        yljkBottomgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CommonUtil.doGridClickAction(myYljkBottomListWork.get(position).getTitle(),myYljkBottomListWork.get(position).getParams(), MainActivity.getActivity());
            }
        });
        yljk_bottom_grid_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return myYljkBottomListWork.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int i, View convertView, ViewGroup viewGroup) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (null == convertView) {
                    convertView = inflater.inflate(R.layout.shfw_yljk_bottom_grid_items, null);
                }

                String[] split = myYljkBottomListWork.get(i).getTitle().split(",");
                yljkBottomworkText = (TextView) convertView
                        .findViewById(R.id.shfw_yljk_bottom_text);
                yljkBottomworkText.setText(split[0]);

                yljkBottomworkLine = convertView.findViewById(R.id.shfw_yljk_bottom_line);
                // Same alternation as the transport grid: positions 1 and 3 hide the line, 0 and 2
                // show it.
                if((i + 1) % 2 == 0){
                    yljkBottomworkLine.setVisibility(View.GONE);
                } else {
                    yljkBottomworkLine.setVisibility(View.VISIBLE);
                }

                return convertView;
            }
        };
    }

    private void initJbzsListView(View view){
        jbzsListView = (ListView) view.findViewById(R.id.list_view);
        jbzsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            }
        });
        // Rows show the title unchanged, without the comma split the grids use.
        jbzs_list_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return myJbzsTitleList.size();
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
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (null == convertView) {
                    convertView = inflater.inflate(R.layout.jbzs_list_items, null);
                }

                // Reused scratch field, like the grid text fields.
                jbzsTitle = (TextView) convertView
                        .findViewById(R.id.jbzs_title);
                jbzsTitle.setText(myJbzsTitleList.get(position).getTitle());

                return convertView;
            }
        };
    }

    private void initBmshView(View view){
        bmshBg = (ImageView) view.findViewById(R.id.shfw_bmsh_map);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The map image is a third of the screen width tall; a width of 1080 px gives 360 px.
        int height = width / 3;
        RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams)bmshBg.getLayoutParams();
        ll.height = height;
        bmshBg.setLayoutParams(ll);
        bmshBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String token = CommonUtil.getRelUCToken();
                if(token != null && ! token.equals("")) {
                    boolean hasLocation = true;
                    int per = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                    int per2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (per != PackageManager.PERMISSION_GRANTED || per2 != PackageManager.PERMISSION_GRANTED) {
                        hasLocation = false;
                    }
                    if (hasLocation) {
                        // The map opens with a fixed argument pair, the same pair doNext uses for
                        // request code 103.
                        String url = UrlUtil.getShfw_bmsh_map("999","全部") + "token=" + CommonUtil.getUCToken();
                        Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                        intent.putExtra("wholeUrl", url);
                        intent.putExtra("title", "便民生活");
                        // Unlike the other branches, this one starts the page through the fragment
                        // itself.
                        startActivity(intent);
                    } else{
                        // Code 103 tells doNext to open the map with the fixed arguments.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 103);
                    }
                } else{
                    Intent intent = new Intent(MainActivity.getActivity(), NewLoginActivity.class);
                    MainActivity.getActivity().startActivity(intent);
                }
            }
        });
        bmshMoreText = (TextView)view.findViewById(R.id.shfw_bmsh_more_text);
        // This link leads to the same main page as the search field, and with the same request
        // code.
        bmshMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String token = CommonUtil.getRelUCToken();
                if(token != null && ! token.equals("")) {
                    boolean hasLocation = true;
                    int per = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                    int per2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (per != PackageManager.PERMISSION_GRANTED || per2 != PackageManager.PERMISSION_GRANTED) {
                        hasLocation = false;
                    }
                    if (hasLocation) {
                        String url = UrlUtil.getShfw_bmsh_main() + "token=" + CommonUtil.getUCToken();
                        Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                        intent.putExtra("wholeUrl", url);
                        intent.putExtra("title", "便民生活");
                        MainActivity.getActivity().startActivity(intent);
                    } else{
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 105);
                    }
                } else{
                    Intent intent = new Intent(MainActivity.getActivity(), NewLoginActivity.class);
                    MainActivity.getActivity().startActivity(intent);
                }
            }
        });
        address = (TextView) view.findViewById(R.id.shfw_bmsh_address);
        // The address is read once, when the view is created; an empty address leaves the layout's
        // own text in place, and otherwise " > " is appended.
        if(! MainActivity.getAddress().equals("")){
            address.setText(MainActivity.getAddress() + " > ");
        }
        // Background alpha runs from 0 to 255, so 100 leaves the background about 39% opaque.
        address.getBackground().setAlpha(100);

        bmshBottomgridView = (GridView) view.findViewById(R.id.shfw_bmsh_bottom_grid);
        bmshBottomgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                String token = CommonUtil.getRelUCToken();
                if(token != null && ! token.equals("")) {
                    // Saved before the permission check, so a later grant under code 104 can find
                    // the same item again.
                    bmshPosition = position;
                    boolean hasLocation = true;
                    int per = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                    int per2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (per != PackageManager.PERMISSION_GRANTED || per2 != PackageManager.PERMISSION_GRANTED) {
                        hasLocation = false;
                    }
                    if (hasLocation) {
                        // Params hold the row's server id and the title holds its name, both set
                        // in getBmshGridData.
                        String url = UrlUtil.getShfw_bmsh_map(myBmshBottomListWork.get(position).getParams(), myBmshBottomListWork.get(position).getTitle()) + "token=" + CommonUtil.getUCToken();
                        Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                        intent.putExtra("wholeUrl", url);
                        intent.putExtra("title", "便民生活");
                        MainActivity.getActivity().startActivity(intent);
                    } else{
                        // Code 104 sends doNext to the bmshPosition branch.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 104);
                    }
                } else{
                    Intent intent = new Intent(MainActivity.getActivity(), NewLoginActivity.class);
                    MainActivity.getActivity().startActivity(intent);
                }
            }
        });
        bmsh_bottom_grid_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Empty until setBmshGridData has cloned at least two entries from a response.
                return myBmshBottomListWork.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int i, View convertView, ViewGroup viewGroup) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                if (null == convertView) {
                    convertView = inflater.inflate(R.layout.shfw_bmsh_bottom_grid_items, null);
                }

                String[] split = myBmshBottomListWork.get(i).getTitle().split(",");
                bmshBottomworkText = (TextView) convertView
                        .findViewById(R.id.shfw_bmsh_bottom_text);
                bmshBottomworkText.setText(split[0]);

                bmshBottomworkLine = convertView.findViewById(R.id.shfw_bmsh_bottom_line);
                // Same alternating divider rule as the other bottom grids.
                if((i + 1) % 2 == 0){
                    bmshBottomworkLine.setVisibility(View.GONE);
                } else {
                    bmshBottomworkLine.setVisibility(View.VISIBLE);
                }

                return convertView;
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts a new rotation each time; the old one stops here.
        jbzsTimer.cancel();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();
        // All sections are rebuilt on each resume, and the services section sends a new network
        // request every time.
        getTopGridData();
        getJtcxGridData();
        getYljkGridData();
        getJbzsData();
        getBmshGridData();

        //获取焦点
        topBg.setFocusable(true);
        topBg.setFocusableInTouchMode(true);
        topBg.requestFocus();
    }

    private void getTopGridData(){
        // Clearing first keeps repeated resumes from adding the same entries twice.
        toplistWork.clear();

        WorkMoudle work1 = new WorkMoudle();
        // The part after the comma names the kind of action, and the params below follow it: a URL
        // for outer_link, and a JSON object for mini_program and inner_link.
        work1.setTitle("实时公交,outer_link");
        work1.setImageUrl("");
        work1.setDrawable(getResources().getDrawable(R.mipmap.shfw_shishigongjiao));
        work1.setParams("https://h5.mygolbs.com/?areacode=py001393");
        toplistWork.add(work1);

        WorkMoudle work2 = new WorkMoudle();
        work2.setTitle("生活缴费,mini_program");
        work2.setImageUrl("");
        work2.setDrawable(getResources().getDrawable(R.mipmap.shfw_shenghuojiaofei));
        work2.setParams("{\"path\":\"main/pages/nativeindex/nativeindex\",\"appId\":\"YOUR_MINI_PROGRAM_ID_1\"}");
        toplistWork.add(work2);

        WorkMoudle work3 = new WorkMoudle();
        work3.setTitle("一键挪车,inner_link");
        work3.setImageUrl("");
        work3.setDrawable(getResources().getDrawable(R.mipmap.shfw_yijiannuoche));
        // The JSON holds a path, a list of location permissions and login and relName flags; how
        // they are used is up to doGridClickAction.
        work3.setParams("{\"path\":\"/command-phone/index.html#/ipuyang/zizhuyiche?device=app_token&apptype=ipy&\",\"permissions\":[{\"permission\":\"android.permission.ACCESS_FINE_LOCATION\"},{\"permission\":\"android.permission.ACCESS_COARSE_LOCATION\"}],\"login\":\"1\",\"relName\":\"1\"}");
        toplistWork.add(work3);

        WorkMoudle work4 = new WorkMoudle();
        work4.setTitle("违章查询,outer_link");
        work4.setImageUrl("");
        work4.setDrawable(getResources().getDrawable(R.mipmap.shfw_weizhangchaxun));
        work4.setParams("http://app2.henanga.gov.cn/jmth5/queryTraffic/queryTrafficViolations?cityid=410900");
        toplistWork.add(work4);

        // The snapshot and adapter are replaced only here, after the whole list has been built.
        setTopGridData();
    }

    private void getJtcxGridData(){
        jtcxToplistWork.clear();

        WorkMoudle work1 = new WorkMoudle();
        work1.setTitle("实时公交,outer_link");
        work1.setImageUrl("");
        work1.setDrawable(getResources().getDrawable(R.mipmap.shfw_jtcx_shishigongjiao));
        work1.setParams("https://h5.mygolbs.com/?areacode=py001393");
        jtcxToplistWork.add(work1);

        WorkMoudle work2 = new WorkMoudle();
        work2.setTitle("一键挪车,inner_link");
        work2.setImageUrl("");
        work2.setDrawable(getResources().getDrawable(R.mipmap.shfw_jtcx_yijiannuoche));
        work2.setParams("{\"path\":\"/command-phone/index.html#/ipuyang/zizhuyiche?device=app_token&apptype=ipy&\",\"permissions\":[{\"permission\":\"android.permission.ACCESS_FINE_LOCATION\"},{\"permission\":\"android.permission.ACCESS_COARSE_LOCATION\"}],\"login\":\"1\",\"relName\":\"1\"}");
        jtcxToplistWork.add(work2);

        WorkMoudle work3 = new WorkMoudle();
        work3.setTitle("车辆违章,outer_link");
        work3.setImageUrl("");
        work3.setDrawable(getResources().getDrawable(R.mipmap.shfw_jtcx_weizhangchaxun));
        work3.setParams("http://app2.henanga.gov.cn/jmth5/queryTraffic/queryTrafficViolations?cityid=410900");
        jtcxToplistWork.add(work3);

        // Bottom entries have no drawable, because the bottom cells show only text.
        jtcxBottomlistWork.clear();
        WorkMoudle work4 = new WorkMoudle();
        work4.setTitle("公交路线,outer_link");
        work4.setImageUrl("");
        work4.setParams("https://h5.mygolbs.com/?areacode=py001393");
        jtcxBottomlistWork.add(work4);

        WorkMoudle work5 = new WorkMoudle();
        work5.setTitle("公路客运,mini_program");
        work5.setImageUrl("");
        work5.setParams("{\"path\":\"pages/index/index\",\"appId\":\"YOUR_MINI_PROGRAM_ID_2\"}");
        jtcxBottomlistWork.add(work5);

        setJtcxGridData();
    }

    private void getYljkGridData(){
        yljkToplistWork.clear();

        WorkMoudle work1 = new WorkMoudle();
        work1.setTitle("预约挂号,outer_link");
        work1.setImageUrl("");
        work1.setDrawable(getResources().getDrawable(R.mipmap.shfw_yljk_yuyueguahao));
        work1.setParams("http://www.jiankangpy.com/Urp.Online");
        yljkToplistWork.add(work1);

        WorkMoudle work2 = new WorkMoudle();
        // Entries without a comma in the title show the whole title, and their params are empty.
        work2.setTitle("电子社保卡");
        work2.setImageUrl("");
        work2.setDrawable(getResources().getDrawable(R.mipmap.shfw_yljk_dianzishebaoka));
        work2.setParams("");
        yljkToplistWork.add(work2);

        WorkMoudle work3 = new WorkMoudle();
        work3.setTitle("新婴疾病筛查");
        work3.setImageUrl("");
        work3.setDrawable(getResources().getDrawable(R.mipmap.shfw_yljk_xinshenger));
        work3.setParams("");
        yljkToplistWork.add(work3);

        // Two bottom entries give exactly one row in setYljkGridData.
        yljkBottomlistWork.clear();

        WorkMoudle work6 = new WorkMoudle();
        work6.setTitle("家庭医生");
        work6.setImageUrl("");
        work6.setParams("");
        yljkBottomlistWork.add(work6);

        WorkMoudle work7 = new WorkMoudle();
        work7.setTitle("药品报销查询");
        work7.setImageUrl("");
        work7.setParams("");
        yljkBottomlistWork.add(work7);

        setYljkGridData();
    }

    private void getBmshGridData() {

        // Only the working list is cleared; the grid keeps showing its old snapshot until a
        // successful response calls setBmshGridData.
        bmshBottomlistWork.clear();
        String url = UrlUtil.getBmshItems();

        OkHttpUtils
                .get()
                .url(url)
                .addHeader("token", CommonUtil.getUCToken())
                .addParams("apptype","ipy")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "获取便民生活模块失败 ：" +  e.getMessage());
                        // Without this check, showing a toast after the fragment has been detached
                        // would use a null activity.
                        if (!isAdded()) {
                            return;
                        }
                        Toast.makeText(getActivity(), "获取便民生活模块失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "获取便民生活模块成功");
                        Log.e(TAG, "bmsh response = " + response);
                        // The answer can come after the fragment has left; getResources() would then throw.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            // The value is compared as a string, so both a JSON boolean false and
                            // the string "false" stop here; a missing key throws JSONException,
                            // which the catch below handles.
                            String isSucceed = object.get("isSucceed").toString();
                            if(isSucceed.equals("false")){
                                Toast.makeText(getActivity(), "获取便民生活模块失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONArray rows = object.getJSONArray("rows");
                            Log.e(TAG, "topic list lengh = " + rows.length());
                            // At most four rows are used: 7 rows in the response give 4 entries,
                            // and 3 give 3.
                            int size = rows.length() > 4 ? 4 : rows.length();
                            for(int i = 0; i < size; ++i){
                                WorkMoudle workMoudle = new WorkMoudle();
                                JSONObject jsonObject = rows.getJSONObject(i);
                                // get throws JSONException if a row lacks dicName or id, which
                                // ends the loop and shows the failure toast, keeping the rows
                                // already added.
                                workMoudle.setTitle(jsonObject.get("dicName").toString());
                                workMoudle.setParams(jsonObject.get("id").toString());
                                bmshBottomlistWork.add(workMoudle);
                            }
                            // The grid update is posted through MainActivity's UI thread because
                            // it changes view layout and the adapter.
                            MainActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setBmshGridData();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures show the same toast as a server-reported failure.
                            Toast.makeText(getActivity(), "获取便民生活模块失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void setTopGridData() {
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) topgridView
                .getLayoutParams();
        // The top grid is always one item tall, whatever the number of entries.
        int height = (int) getResources().getDimension(R.dimen.top_grid_view_item_height);
        param.height = height;
        topgridView.setLayoutParams(param);

        // clone copies the list but not its entries, so the snapshot and the working list share
        // the same WorkMoudle objects.
        myTopListWork = (ArrayList<WorkMoudle>)toplistWork.clone();
        topgridView.setAdapter(top_grid_adapter);
    }

    private void setJtcxGridData(){
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) jtcxTopgridView
                .getLayoutParams();
        int height = (int) getResources().getDimension(R.dimen.shfw_jtcx_top_grid_item_height);
        param.height = height;
        jtcxTopgridView.setLayoutParams(param);

        myJtcxTopListWork = (ArrayList<WorkMoudle>)jtcxToplistWork.clone();
        jtcxTopgridView.setAdapter(jtcx_top_grid_adapter);

        // With fewer than two bottom entries this returns before sizing and attaching, so the
        // bottom grid keeps its earlier snapshot and adapter, or none on the first run.
        if(jtcxBottomlistWork.size() <= 1){
            return;
        }

        // Rows use integer division: 2 entries give 1 row, 4 give 2, and 3 give 1.
        int bottomRow = jtcxBottomlistWork.size() / 2;
        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) jtcxBottomgridView
                .getLayoutParams();
        // Height is rows times the item height plus one margin between each pair of rows; with 2
        // rows that is 2 item heights plus 1 margin. Each dimension is truncated to an int on its
        // own.
        int height2 = (int) getResources().getDimension(R.dimen.shfw_jtcx_bottom_grid_item_height) * bottomRow + (bottomRow - 1) * (int) getResources().getDimension(R.dimen.public_margin);
        param2.height = height2;
        jtcxBottomgridView.setLayoutParams(param2);

        myJtcxBottomListWork = (ArrayList<WorkMoudle>)jtcxBottomlistWork.clone();
        jtcxBottomgridView.setAdapter(jtcx_bottom_grid_adapter);
    }

    private void setYljkGridData(){
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) yljkTopgridView
                .getLayoutParams();
        int height = (int) getResources().getDimension(R.dimen.shfw_yljk_top_grid_item_height);
        param.height = height;
        yljkTopgridView.setLayoutParams(param);

        myYljkTopListWork = (ArrayList<WorkMoudle>)yljkToplistWork.clone();
        yljkTopgridView.setAdapter(yljk_top_grid_adapter);

        if(yljkBottomlistWork.size() <= 1){
            return;
        }

        // Two entries from getYljkGridData give bottomRow 1 and no margin term.
        int bottomRow = yljkBottomlistWork.size() / 2;
        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) yljkBottomgridView
                .getLayoutParams();
        int height2 = (int) getResources().getDimension(R.dimen.shfw_yljk_bottom_grid_item_height) * bottomRow + (bottomRow - 1) * (int) getResources().getDimension(R.dimen.public_margin);
        param2.height = height2;
        yljkBottomgridView.setLayoutParams(param2);

        myYljkBottomListWork = (ArrayList<WorkMoudle>)yljkBottomlistWork.clone();
        yljkBottomgridView.setAdapter(yljk_bottom_grid_adapter);
    }

    private void setBmshGridData() {

        // The response is capped at four entries, so only 2 or 3 entries (1 row) or 4 entries (2
        // rows) get past this check.
        if(bmshBottomlistWork.size() <= 1){
            return;
        }

        int bottomRow = bmshBottomlistWork.size() / 2;
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) bmshBottomgridView
                .getLayoutParams();
        // 4 entries give 2 item heights plus 1 margin.
        int height = (int) getResources().getDimension(R.dimen.shfw_bmsh_bottom_grid_item_height) * bottomRow + (bottomRow - 1) * (int) getResources().getDimension(R.dimen.public_margin);
        param.height = height;
        bmshBottomgridView.setLayoutParams(param);

        // Done only after sizing, so the click listener reads the list that the adapter displays.
        myBmshBottomListWork = (ArrayList<WorkMoudle>)bmshBottomlistWork.clone();
        bmshBottomgridView.setAdapter(bmsh_bottom_grid_adapter);
    }

    private void getJbzsData(){
        // Fixed notice titles; the list is rebuilt on every resume, like the grids.
        jbzsTitleList.clear();

        WorkMoudle work1 = new WorkMoudle();
        work1.setTitle("流感指数二级-易发生");
        jbzsTitleList.add(work1);

        WorkMoudle work2 = new WorkMoudle();
        work2.setTitle("感染性腹泻易感染指数二级-易发生");
        jbzsTitleList.add(work2);

        WorkMoudle work3 = new WorkMoudle();
        work3.setTitle("手足口病风险指数三级-中等");
        jbzsTitleList.add(work3);

        setJbzsData();
    }

    private void setJbzsData(){
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) jbzsListView
                .getLayoutParams();
        // The list is sized with the same dimension as a medical bottom-grid cell, so its visible
        // window is that tall while the timer scrolls through the entries.
        int height = (int) getResources().getDimension(R.dimen.shfw_yljk_bottom_grid_item_height);
        param.height = height;
        jbzsListView.setLayoutParams(param);

        myJbzsTitleList = (ArrayList<WorkMoudle>)jbzsTitleList.clone();
        jbzsListView.setAdapter(jbzs_list_adapter);

        //设置定时任务
        jbzsTimer = new Timer();
        jbzsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.getActivity().runOnUiThread(new Runnable(){
                    public void run(){
                        index++;
                        // Wraps the index: with 3 titles it steps 1, 2, 0, 1, and so on.
                        if(index >= myJbzsTitleList.size()){
                            index = 0;
                        }
                        jbzsListView.smoothScrollToPosition(index);
                    }
                });
            }
        },0,3000);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code from this fragment is handled in doNext.
        doNext(requestCode, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        boolean hasPermissionDismiss = grantResults.length == 0;//有权限没有通过; an interrupted request has no results
        for (int i = 0; i < grantResults.length; i++) {
            // A single denied permission blocks every destination and shows the toast.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                hasPermissionDismiss = true;
            }
        }
        if (!hasPermissionDismiss) {    //如果所有的权限都授予了
            // Both the search field and the "more" link lead here.
            if(requestCode == 105){
                String url = UrlUtil.getShfw_bmsh_main() + "token=" + CommonUtil.getUCToken();
                Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                intent.putExtra("wholeUrl", url);
                intent.putExtra("title", "便民生活");
                startActivity(intent);
            } else if(requestCode == 103){
                String url = UrlUtil.getShfw_bmsh_map("999","全部") + "token=" + CommonUtil.getUCToken();
                Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                intent.putExtra("wholeUrl", url);
                intent.putExtra("title", "便民生活");
                startActivity(intent);
            } else if(requestCode == 104 && bmshPosition >= 0){
                String url = UrlUtil.getShfw_bmsh_map(myBmshBottomListWork.get(bmshPosition).getParams(), myBmshBottomListWork.get(bmshPosition).getTitle()) + "token=" + CommonUtil.getUCToken();
                Intent intent = new Intent(getActivity(), UrlForRealNameActivity.class);
                intent.putExtra("wholeUrl", url);
                intent.putExtra("title", "便民生活");
                // Any other request code with every permission granted opens nothing.
                MainActivity.getActivity().startActivity(intent);
            }
        } else {
            // One toast covers every request code when any permission was refused or the request
            // returned no results.
            Toast.makeText(getActivity(), "权限被拒绝，无法使用", Toast.LENGTH_SHORT).show();
        }
    }

    public void back(){

    }
}
