/*
 * Shows the children of one node from the shared MainActivity.mNodes list as a scrolling list,
 * with text search, letter-grouped country rows and a list of template-4 nodes ordered by
 * distance. onCreateView reads the arguments bundle (parentId, id, title, search, showNearby,
 * onlyText, dash_help), wires the search box and buttons, and calls loadData to fill mItems before
 * sorting it. mItems is the backing list of the inner Adapter, so every add and clear on the
 * adapter changes mItems, and sorting mItems in place reorders the rows. Row taps and link rows
 * build a new List, Embassy or ConsularRegister with fresh arguments and swap it into the content
 * container through a back-stack transaction. upperASCII folds text to an accent-free upper-case
 * form, which is used both for matching queries and for alphabetic order.
 */
package lv.gov.evrolix;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Needs an arguments bundle before it is shown: onCreateView and loadData call methods on
 * getArguments() with no null check, so a List created without setArguments throws on its first
 * layout.
 */
public class List extends Fragment {

    /**
     * Sentinel parentId: a List given this value makes loadData replace its rows with every
     * templateId 4 node, sorted by distance from the current location.
     */
    public static final int NEAREST = 99991;

    /**
     * Link id that opens ConsularRegister instead of another List when a type-1 row's link tag
     * parses to this integer.
     */
    public static final int CONSULAR_REGISTER = 0;

	/**
	 * Backing list of mAdapter. ArrayAdapter add and clear act on this same list, so mItems.size()
	 * equals the number of rows and an in-place sort reorders them.
	 */
	private ArrayList<Node> mItems = new ArrayList<Node>();
    /**
     * mParent is the inflated root. It is kept across onCreateView calls, so a fragment coming
     * back from the back stack returns the same view with its listeners and rows.
     */
    private View mParent, mFooterView, mSearcherBg;
    private LayoutInflater mInflater;
    public Adapter mAdapter;
    private Button mSearchNearby;
    private ListView mListView;
    private EditText mSearcher;
    /**
     * Filter watcher for a templateId 1 parent. It is kept so that loadData can remove the
     * previous one before adding a new one; without that, each reload would stack one more filter
     * on mSearcher.
     */
    private TextWatcher mTableWatcher;

    /**
     * Set from the arguments in onCreateView. loadData lists the nodes whose parentId equals
     * mParentId, plus the node whose id equals mId.
     */
    private int mParentId = 0, mId = 0;
    private ImageView mClearText;
    private TextView mCantFindCountry;
	
	/**
	 * Public no-argument constructor that the fragment framework calls when it recreates the
	 * fragment; every input arrives through setArguments.
	 */
	public List(){
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Later calls reuse the cached view. A view can have only one parent and addView throws if
        // it already has one, so the view is first detached from its old container.
        if(mParent != null){
            if(mParent.getParent() != null)
                ((ViewGroup) mParent.getParent()).removeView(mParent);
            return mParent;
        }
        mInflater = inflater;
        mParent = inflater.inflate(R.layout.fragment_list, container, false);

        mClearText = (ImageView) mParent.findViewById(R.id.clear);
        mClearText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Emptying the field fires the active TextWatchers, which rebuild the unfiltered
                // list and hide this button again.
                if(mSearcher != null) {
                    mSearcher.setText("");
                }
            }
        });
        mCantFindCountry = (TextView) mParent.findViewById(R.id.cantFindCountry);
        // Fixed not-found message, hidden until a search yields no rows. The link movement method
        // lets links in any HTML that loadData later places here be tapped.
        mCantFindCountry.setText(Html.fromHtml("Meklētā informācija netika atrasta."));
        mCantFindCountry.setMovementMethod(LinkMovementMethod.getInstance());
        mCantFindCountry.setVisibility(View.GONE);

        mParent.findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                	      Context.INPUT_METHOD_SERVICE);
            	// The keyboard is hidden first; otherwise it stays open over the previous screen
            	// after popBackStack.
            	imm.hideSoftInputFromWindow(mSearcher.getWindowToken(), 0);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        mSearcherBg = mParent.findViewById(R.id.searcher_bg);
        mSearcher = (EditText) mParent.findViewById(R.id.searcher);
        mSearchNearby = (Button) mParent.findViewById(R.id.search_nearby);
        mSearchNearby.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opens a nearby list. No node has the id NEAREST, so the title lookup in the new
                // fragment falls back to the "title" argument set here.
                Fragment fragment = new List();
                Bundle args = new Bundle();
                args.putString("title", "Tuvākās pārstāvniecības");
                args.putInt("parentId", NEAREST);
                fragment.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, 
                        R.anim.slide_in_right, android.R.anim.slide_out_right)
                .addToBackStack("list")
                .replace(R.id.content, fragment).commit();
            }
        });

        mListView = (ListView) mParent.findViewById(R.id.listview);
        // The footer is inflated against the ListView so it gets list layout params, but
        // attachToRoot is false so addFooterView can attach it.
        mFooterView = mInflater.inflate(R.layout.last_refresh, mListView, false);

        // In search mode the footer starts hidden. It is still added in every case, so later code
        // can show it by changing its visibility alone.
        if(getArguments().getBoolean("search")){
            mFooterView.setVisibility(View.GONE);
        }
        mListView.addFooterView(mFooterView);
        // A tap chooses the next screen from the row's viewType, templateId, rawData flags and
        // child count. Any exception is printed and the tap is ignored.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos , long arg3) {
                try {
                    //close keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                  	      Context.INPUT_METHOD_SERVICE);
                  	imm.hideSoftInputFromWindow(mSearcher.getWindowToken(), 0);

                    // pos indexes mItems directly. The footer sits after the last row, so tapping
                    // it gives pos == mItems.size(); get then throws and the catch below swallows
                    // it.
                    Node item = mItems.get(pos);
                    // Counts the nodes whose parent is the tapped row. A count of 0 or 1 lets the
                    // branch below open the single entry directly (Embassy or a text page) instead
                    // of another list.
                    int embassies = 0;
                    for(Node node : MainActivity.mNodes){
                        if(node.parentId == item.id){
                            ++embassies;
                        }
                    }
	                // Only these row types navigate. Letter headers (5), text (1), table rows (2,
	                // 3), help (8) and logo (9) rows ignore taps.
	                if(item.viewType == 11
	                        || item.viewType == 10
	                        || item.viewType == 0
	                        || item.viewType == 4
	                        || item.viewType == 7
	                        || item.viewType == 6){
	
	                    Fragment fragment = new List();
	                    Bundle args = new Bundle();

                        //link elements can direct to another element directly by this link in rawData
                        int linkParentId = 0;
                        // Template-5 rows point elsewhere: the target id comes from rawData
                        // "link", and optInt gives 0 when the key is absent. Every other row
                        // targets its own id.
                        if(item.templateId == 5){
                            linkParentId = item.rawData.optInt("link");
                        } else {
                            linkParentId = item.id;
                        }

                        //find linked embassies
                        if(item.viewType == 7){
                            // A search result (type 7) takes the templateId and rawData of the
                            // node it points to when that node is template 4 or 7, so the checks
                            // below treat it like that node. This writes into the row object
                            // itself.
                            mFooterView.setVisibility(View.GONE);
                            for(Node node : MainActivity.mNodes){
                                if(node.id == linkParentId && 
                                        (node.templateId == 4 || node.templateId == 7)){
                                    item.templateId = node.templateId;
                                    item.rawData = node.rawData;
                                    break;
                                }
                            }
                        }

                        // Cleared when the target will be opened by id, so that the new fragment
                        // receives an id and no parentId.
                        boolean addParentId = true;
	                    if(item.viewType == 4
	                            || item.viewType == 6
                                || item.templateId == 4
                                || item.templateId == 7){
	                        // showNearby makes the new List show the nearby button. Example: row
	                        // viewType 4, id 50, no children, rawData noEmbassyCountry = 1 → the
	                        // target stays a List with onlyText from node 26's "text", dash_help
	                        // set, and parentId 50.
	                        args.putBoolean("showNearby", true);

	                        String onlyText = null;
	                        // With at most one child: a country flagged noEmbassyCountry or
	                        // noResidentEmbassyCountry gets a text page plus a help row. Otherwise
	                        // the row opens Embassy, titled with the row's name.
	                        if(embassies <= 1){
	                            if(item.rawData.optInt("noEmbassyCountry") == 1){
	                                onlyText = "text";
	                                args.putBoolean("dash_help", true);
	                            } else if(item.rawData.optInt("noResidentEmbassyCountry") == 1){
	                                onlyText = "textNoResidentEmbassy";
	                                args.putBoolean("dash_help", true);
	                            } else {
	                                args.putString("embassyTitle", item.name);
	                                fragment = new Embassy();
	                            }
	                        }
	                        // For nearby rows (6) and template 4 or 7 targets with at most one
	                        // child, embassyTitle is overwritten with the current screen's title
	                        // and the target goes in as id instead of parentId.
	                        if(item.viewType == 6 
                                || item.templateId == 4
                                || item.templateId == 7){

	                            if(embassies <= 1){
	                                args.putString("embassyTitle", ((TextView)mParent.findViewById(R.id.actionbar_title)).getText().toString());
	                                args.putInt("id", linkParentId);
	                                addParentId = false;
	                            }
	                        }
	                        // The text comes from node 26's rawData under the key chosen above. If
	                        // no node has id 26, no onlyText is set, and the new List also shows
	                        // no help row, because loadData checks dash_help only inside its
	                        // onlyText branch.
	                        if(onlyText != null){
	                            for(Node node : MainActivity.mNodes){
	                                if(node.id == 26){
	                                    args.putString("onlyText", node.rawData.optString(onlyText));
	                                }
	                            }
	                        }
	                    }
	                    args.putString("title", item.name);
                        // The back-stack name and tag carry the target id. For example,
                        // linkParentId 50 gives the name "list50" and the tag "list 50".
                        if (addParentId) args.putInt("parentId", linkParentId);
	                    fragment.setArguments(args);
	                    getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, 
                                R.anim.slide_in_right, android.R.anim.slide_out_right)
                        .addToBackStack("list"+linkParentId)
	                    .replace(R.id.content, fragment, "list "+linkParentId)
	                    .commit();
	                }
                } catch(Exception e){
                    e.printStackTrace();
                } 
            }
        });
        mListView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        mListView.setDividerHeight(MainActivity.dp(1, getResources().getDisplayMetrics()));
        // Created only now, after the footer is added. On Android versions before 4.4,
        // addFooterView throws if it is called after setAdapter.
        mAdapter = new Adapter(getActivity());
        mListView.setAdapter(mAdapter);
        Bundle args = getArguments();

        // A missing id reads as 0, a missing parentId as -1, a parent no node has.
        mParentId = args.getInt("parentId", -1);
        mId = args.getInt("id");
        Log.e("D", mParentId+" "+mId);
        // Parents 34 and 43 get a search box that filters their children. Only 34 also gets the
        // nearby button.
        if(mParentId == 34 || mParentId == 43) {
            mSearcherBg.setVisibility(View.VISIBLE);
            mSearcher.setVisibility(View.VISIBLE);
            if(mParentId == 34) mSearchNearby.setVisibility(View.VISIBLE);


            // Each keystroke rebuilds the rows from MainActivity.mNodes, so no result depends on
            // the previous query.
            mSearcher.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    //clear all
                    mAdapter.clear();
                    // An empty query restores the full child list and removes the 40 dp offset
                    // that the not-found message uses.
                    if(mSearcher.length() == 0){
                        mClearText.setVisibility(View.GONE);
                        mCantFindCountry.setVisibility(View.GONE);
                        ((RelativeLayout.LayoutParams)mListView.getLayoutParams()).topMargin = 0;
                        for(Node node : MainActivity.mNodes){
                            if(node.parentId == mParentId){
                                if(mParentId == 43){
                                    // Rows are cloned so that forcing viewType 11 or 4 does not
                                    // change the shared node in MainActivity.mNodes.
                                    Node item2 = node.clone();
                                    item2.viewType = 11;
                                    mAdapter.add(item2);
                                } else if(mParentId == 34){
                                    Node item2 = node.clone();
                                    item2.viewType = 4;
                                    mAdapter.add(item2);
                                } else mAdapter.add(node);
                            }
                        }
                    } else {
                        mClearText.setVisibility(View.VISIBLE);
                    
                        for(Node node : MainActivity.mNodes){
                            if(mParentId == 43){
                                // Parent 43 also matches the node with id mId, as loadData does.
                                // Only the query is folded with upperASCII; node.search is
                                // compared as stored.
                                if(node.parentId == mParentId || node.id == mId){
                                    if(node.search.contains(upperASCII(mSearcher.getText().toString()))){
                                        Node item2 = node.clone();
                                        item2.viewType = 11;
                                        mAdapter.add(item2);
                                    }
                                }
                            } else if(mParentId == 34){
                                if(node.parentId == mParentId){
                                    // Parent 34 also matches on countrySynonims, so a row is shown
                                    // if either string contains the folded query.
                                    if(node.countrySynonims.contains(upperASCII(mSearcher.getText().toString())) 
                                            || node.search.contains(upperASCII(mSearcher.getText().toString()))){
                                        Node item2 = node.clone();
                                        item2.viewType = 4;
                                        mAdapter.add(item2);
                                    }
                                }
                            } else {
                                if(args.containsKey("search")){
                                    if(node.search.contains(upperASCII(mSearcher.getText().toString()))){
                                        mAdapter.add(node);
                                    }
                                } else if(node.parentId == mParentId
                                    && node.search.contains(upperASCII(mSearcher.getText().toString()))){
                                    mAdapter.add(node);
                                }
                            }
                        }
                        // mItems backs the adapter, so a size of 0 means no match. The message is
                        // shown and the list is pushed 40 dp down below it, with the footer
                        // hidden.
                        if(mItems.size() == 0){
                            mCantFindCountry.setVisibility(View.VISIBLE);
                            mFooterView.setVisibility(View.GONE);
                            ((RelativeLayout.LayoutParams)mListView.getLayoutParams()).topMargin = MainActivity.dp(40, getResources().getDisplayMetrics());
                        } else {
                            ((RelativeLayout.LayoutParams)mListView.getLayoutParams()).topMargin = 0;
                            mCantFindCountry.setVisibility(View.GONE);
                            mFooterView.setVisibility(View.VISIBLE);
                        }

                    }
                    // These parents are regrouped under letter headers after every change; any
                    // other parent is ordered by Node.sort.
                    if(mParentId == 43 || mParentId == 34){
                        sortCountries();
                    } else {
                        sortByOrder();
                    }
                }
                
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }
                
                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        }

        // showNearby is set by onItemClick for country and nearby rows, so the nearby button can
        // appear on any list, not only parent 34.
        if(args.getBoolean("showNearby")){
            mSearchNearby.setVisibility(View.VISIBLE);
        }

        // The title is the name of a node whose id equals parentId or id. If several match, the
        // last one in mNodes wins. For example, parentId 12 shows node 12's name.
        boolean found = false;
        for(Node item : MainActivity.mNodes){
            if(item.id == mParentId || item.id == mId){
                TextView actionbarTitle = (TextView) mParent.findViewById(R.id.actionbar_title);
                actionbarTitle.setText(item.name);
                found = true;
            }
        }
        // A NEAREST or search list has no matching node, so its title comes from the "title"
        // argument.
        if(!found){
            TextView actionbarTitle = (TextView) mParent.findViewById(R.id.actionbar_title);
            actionbarTitle.setText(args.getString("title"));
        }

        // false skips sortByOrder inside loadData, because onCreateView sorts at its end.
        loadData(false);

        // Search mode starts with an empty list: the rows loadData just added are cleared, and
        // rows return only when text is typed.
        if(args.getBoolean("search")){
            mAdapter.clear();
            mSearcherBg.setVisibility(View.VISIBLE);
            mSearcher.setVisibility(View.VISIBLE);
            mSearcher.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    // An empty query leaves the list empty, and the not-found message keeps its
                    // last state.
                    mAdapter.clear();
                    if(arg0.length() > 0){
                        for(Node node : MainActivity.mNodes){
                            // Only these templates are searched, and a node with no search string
                            // is skipped.
                            if(node.templateId == 2 || 
                                    node.templateId == 3 ||
                                    node.templateId == 4 || 
                                    node.templateId == 8 || 
                                    node.templateId == 7 ||
                                    node.templateId == 1){

                                if(node.search != null){
                                    if(node.search.contains(upperASCII(arg0.toString()))){
	                                    if(node.templateId == 2){
	                                        // A template-2 hit is shown under its parent's title
	                                        // from Node.mParentTitleMapping and carries the
	                                        // parent's id, so a tap opens the parent. A parent
	                                        // with no mapping yields no row.
	                                        String searchText = Node.mParentTitleMapping.get(node.parentId);
	                                        if(searchText != null){
		                                        Node result = new Node(searchText, "", 7);
		                                        result.linkTitle = searchText;
		                                        result.id = node.parentId;
		                                        // The description is cut to its first 100
		                                        // characters. For example, a 250-character
		                                        // description shows characters 0–99, and a shorter
		                                        // one is kept whole.
		                                        result.linkDescription = (Spanned) (node.linkDescription != null ? (node.linkDescription.length() >= 100 ? node.linkDescription.subSequence(0, 100) : node.linkDescription) : node.linkDescription);
		                                        mAdapter.add(result);
	                                        }
	                                    } else if(node.templateId == 3){
	                                        // A template-3 hit gets a fixed heading, with the node
	                                        // name rendered as HTML for its body.
	                                        Node result = new Node(node.name, "", 7);
	                                        result.linkTitle = "Brīdinājumi par situāciju valstī";
	                                        result.id = node.id;
	                                        result.linkDescription = Html.fromHtml(node.name);
	                                        mAdapter.add(result);
	                                    } else if(node.templateId == 4){
	                                        Node result = new Node(node.name, "", 7);
	                                        result.linkTitle = node.name;
	                                        result.id = node.id;
	                                        mAdapter.add(result);
	                                    } else {
	                                        Node result = new Node(node.name, "", 7);
	                                        result.linkTitle = node.name;
	                                        result.id = node.id;
	                                        mAdapter.add(result);
	                                    }
                                    } 
                                }
                            }
                        }
                        // The not-found message needs a query of three or more characters. For
                        // example, "ab" with no hit shows an empty list with no message, while
                        // "abc" shows it.
                        if(arg0.length() > 2 && mAdapter.isEmpty()){
                            mCantFindCountry.setText("Meklētā informācija netika atrasta.");
                            mCantFindCountry.setVisibility(View.VISIBLE);
                        } else {
                            mCantFindCountry.setVisibility(View.GONE);
                        }
                    }
                }
                
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }
                
                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        }
        // Parents 27 and 28 get letter-grouped order. Every other list is ordered by Node.sort.
        if (mParentId == 28 || mParentId == 27) {
            sortCountries();
        } else {
            sortByOrder();
        }

        return mParent;
    }

    /**
     * Rebuilds mItems from MainActivity.mNodes in up to four passes: the parent's own table or
     * text content, its children and node mId, the nearest list for NEAREST, and the onlyText
     * block. A true sort ends with sortByOrder, which onResume uses.
     */
    private void loadData(boolean sort){
        final Bundle args = getArguments();
        mAdapter.clear();
        for(Node item : MainActivity.mNodes){
            // getInt with no default reads a missing parentId as 0, unlike the -1 that mParentId
            // holds.
            if(item.id == args.getInt("parentId")){
                if(item.templateId == 1){

                    try {

                        // A table parent (template 1) always shows the search box, whatever its
                        // id.
                        mSearcherBg.setVisibility(View.VISIBLE);
                        mSearcher.setVisibility(View.VISIBLE);

                        // The previous table watcher is removed first, so calling loadData again
                        // from onResume keeps a single filter on the field.
                        mSearcher.removeTextChangedListener(mTableWatcher);
                        mSearcher.addTextChangedListener(mTableWatcher = new TextWatcher() {
                            
                            @Override
                            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                                mClearText.setVisibility(View.GONE);
                                mCantFindCountry.setVisibility(View.GONE);
                                mFooterView.setVisibility(View.VISIBLE);
                                if(mSearcher.length() > 0){
                                    mClearText.setVisibility(View.VISIBLE);
                                } else {
                                    mClearText.setVisibility(View.GONE);
                                }

                                //clear all
                                mAdapter.clear();
                                // The watcher looks the parent up again on each keystroke and
                                // refilters its "saites" entries from scratch.
                                for(Node item : MainActivity.mNodes){
                                    if(item.id == args.getInt("parentId")){
                                        if(item.templateId == 1){
                                            try {
                                                JSONObject saites = item.rawData.optJSONObject("saites");
                                                Iterator<String> iter = saites.keys();
                                                while(iter.hasNext()){
                                                    String key = iter.next();
                                                    JSONObject current = saites.optJSONObject(key);

                                                    String valsts = current.optString("valsts");
                                                    // Both sides are folded before matching. For
                                                    // example, the query "aus" becomes "AUS" and matches
                                                    // a valsts whose folded form contains AUS. An empty
                                                    // field matches every entry.
                                                    if(mSearcher.length() == 0 || 
                                                            upperASCII(valsts).contains(upperASCII(mSearcher.getText().toString()))){
                                                        mAdapter.add(new Node(valsts, current.optString("termins"), 2));
                                                    }
                                                }
                                            } catch(Exception e){
                                            }
                                        } else if(item.templateId == 3){
                                            Node situacijaValsti = new Node();
                                            situacijaValsti.linkDescription = item.linkDescription;
                                            situacijaValsti.name = item.name;
                                            situacijaValsti.viewType = 3;
                                            mAdapter.add(situacijaValsti);
                                        }
                                    }
                                }
                                // The not-found text here comes from the cant_find_country
                                // resource, rendered as HTML. The movement method set in
                                // onCreateView makes its links tappable.
                                if(mItems.size() == 0){
                                    mCantFindCountry.setText(Html.fromHtml(getString(R.string.cant_find_country)));
                                    mCantFindCountry.setVisibility(View.VISIBLE);
                                    mFooterView.setVisibility(View.GONE);
                                    ((RelativeLayout.LayoutParams)mListView.getLayoutParams()).topMargin = MainActivity.dp(40, getResources().getDisplayMetrics());
                                } else {
                                    // Matches are regrouped alphabetically with letter headers
                                    // only when there is at least one row.
                                    sortCountries();
                                    ((RelativeLayout.LayoutParams)mListView.getLayoutParams()).topMargin = 0;
                                    mCantFindCountry.setVisibility(View.GONE);
                                    mFooterView.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            @Override
                            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                            }
                            
                            @Override
                            public void afterTextChanged(Editable arg0) {
                            }
                        });
                        // The initial fill is unfiltered. If rawData has no "saites" object,
                        // keys() throws on null and the empty catch leaves the table without rows.
                        JSONObject saites = item.rawData.optJSONObject("saites");
                        Iterator<String> iter = saites.keys();
                        while(iter.hasNext()){
                            String key = iter.next();
                            JSONObject current = saites.optJSONObject(key);

                            mAdapter.add(new Node(current.optString("valsts"), current.optString("termins"), 2));
                        }
                    } catch(Exception e){
                    }
                } else if(item.templateId == 3){
                    // A template-3 parent yields one row holding its linkDescription. Type 3 rows
                    // are a single TextView with tappable links.
                    Node situacijaValsti = new Node();
                    situacijaValsti.linkDescription = item.linkDescription;
                    situacijaValsti.name = item.name;
                    situacijaValsti.viewType = 3;
                    mAdapter.add(situacijaValsti);
                }
            }
        }

        // Lists the children of mParentId and also the node whose id is mId. A missing parentId
        // lists no children.
        for(Node item : MainActivity.mNodes){
            if(item.parentId == mParentId || item.id == mId){
                // Clones keep the forced viewType 4 or 11 off the shared nodes.
                if(mParentId == 34){
                     Node item2 = item.clone();
                     item2.viewType = 4;
                     mAdapter.add(item2);
                } else if(mParentId == 43){
                    Node item2 = item.clone();
                    item2.viewType = 11;
                    mAdapter.add(item2);
                
                } else if(item.templateId == 6){
                    // A template-6 child becomes a text row built from rawData "text" as HTML.
                    Node el = new Node();
                    el.linkDescription = Html.fromHtml(item.rawData.optString("text"));
                    el.viewType = 1;
                    mAdapter.add(el);
                    // Node 4 also gets a logo row (type 9) after its text.
                    if(item.id == 4){
                        el = new Node();
                        el.viewType = 9;
                        mAdapter.add(el);
                    }
                    // Dividers are switched off so that text rows read as one block.
                    mListView.setDivider(null);
                    
                } else {
                    if(mParentId == 39) Log.e("D", item.rawData.toString());
                    // These rows are the very objects held in MainActivity.mNodes, not copies, so
                    // any change made to such a row also changes the shared node.
                    mAdapter.add(item);
                }
            }
        }

        // The NEAREST list is built only when MainActivity reports a current location.
        if(mParentId == NEAREST){
            ArrayList<Node> sorted = new ArrayList<Node>();
            if(((MainActivity)getActivity()).getCurrentLocation() != null){
                for(Node item : MainActivity.mNodes){
                    if(item.templateId == 4){
                        Node copy = item.clone();
                        // Each template-4 node is cloned with a Location taken from rawData
                        // mapPoint lat and lng, and marked as a nearby row (type 6).
                        copy.location = new Location("");
                        JSONObject mapPoint = copy.rawData.optJSONObject("mapPoint");
                        copy.location.setLatitude(mapPoint.optDouble("lat"));
                        copy.location.setLongitude(mapPoint.optDouble("lng"));
                        // distanceTo returns metres as a float, and the cast truncates. For
                        // example, 1234.9 m is stored as 1234.
                        copy.distance = (int)copy.location.distanceTo(((MainActivity)getActivity()).getCurrentLocation());
                        copy.viewType = 6;
                        sorted.add(copy);
                    }
                }
                // Orders rows by ascending distance. Collections.sort is stable, so equal
                // distances keep their mNodes order.
                Collections.sort(sorted, new Comparator<Node>() {

                    @Override
                    public int compare(Node lhs, Node rhs) {
                        if(lhs.distance > rhs.distance){
                            return 1;
                        } else if(lhs.distance < rhs.distance){
                            return -1;
                        }
                        return 0;
                    }
                });
                // clear then addAll replaces any children the earlier pass added, and
                // notifyDataSetChanged redraws, because addAll on mItems bypasses the adapter.
                mAdapter.clear();
                mItems.addAll(sorted);
                mAdapter.notifyDataSetChanged();
            } else {
                // With no location, a toast is shown and the list keeps what the earlier passes
                // added.
                Toast.makeText(getActivity(), "Nespēju noteikti atrašanās vietu", Toast.LENGTH_LONG).show();
            }
        }
        // Parents 43 and 34 are regrouped under letter headers after loading.
        if(mParentId == 43 || mParentId == 34){
            sortCountries();
        }
        // The onlyText block goes after any children as a text row, with dividers removed.
        if(args.containsKey("onlyText")){
            Node el = new Node();
            el.linkDescription = Html.fromHtml(args.getString("onlyText"));
            el.viewType = 1;
            mAdapter.add(el);
            mListView.setDivider(null);

            // The help row (type 8) with call and write buttons appears only together with
            // onlyText.
            if(args.containsKey("dash_help")){
                el = new Node();
                el.viewType = 8;
                mAdapter.add(el);
            }
            
            
        }
        // onResume passes true. onCreateView passes false and sorts on its own.
        if(sort){
            sortByOrder();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The footer text is refreshed on every resume, so it follows any refresh done while this
        // screen was hidden.
        TextView footerTextView = (TextView) mFooterView.findViewById(R.id.last_refresh_text);
        footerTextView.setText(MainActivity.getLastRefreshText(getActivity()));
        // On first launch the footer is made invisible and 1 px tall, so it takes almost no space.
        // LayoutParams height is in pixels.
        if(footerTextView != null && MainActivity.FIRST_LAUNCH){
            footerTextView.setVisibility(View.INVISIBLE);
            footerTextView.getLayoutParams().height = 1;
        }
        // Reloads and sorts when Loader.LAST_REFRESH is under 5000 ms old. For example, a refresh
        // 3 s ago triggers a reload, while one 6 s ago does not.
        if(System.currentTimeMillis() - Loader.LAST_REFRESH < 5000) loadData(true);
    }

	/**
	 * Sorts mItems in place by ascending Node.sort. The sort is stable, so rows with equal values
	 * keep their current order.
	 */
	private void sortByOrder() {
		Collections.sort(mItems, new Comparator<Node>() {

			@Override
			public int compare(Node lhs, Node rhs) {
				if (lhs.sort > rhs.sort) {
					return 1;
				} else if (lhs.sort < rhs.sort) {
					return -1;
				}
				return 0;
			}
		});
	}
    /**
     * Sorts by folded name, then rebuilds the list with a letter header (type 5) before each new
     * first letter. For example, Beļģija, Albānija, Austrija become header A, ALBANIJA, AUSTRIJA,
     * then header B, BELGIJA.
     */
    private void sortCountries() {
        // Padding is reset to zero, so grouped lists draw with no inset.
        mListView.setPadding(0, 0, 0, 0);
        Collections.sort(mItems, new Comparator<Node>() {
            
            @Override
            public int compare(Node lhs, Node rhs) {
                int cmp = upperASCII(lhs.name).compareTo(upperASCII(rhs.name));
                if(cmp > 0){
                    return 1;
                } else if(cmp < 0){
                    return -1;
                }
                return 0;
            }
        });
        // Rows are collected in a new list first, because mItems cannot be changed while it is
        // being iterated.
        ArrayList<Node> list = new ArrayList<Node>();
        String letter = "";
        for(Node node : mItems){
            String upper = upperASCII(node.name);
            // Compares only the first character of the folded name. Accented and plain letters
            // fold alike, so names starting with Č and C share one header.
            if(!letter.equals(upper.substring(0, 1))){
                Node el = new Node();
                el.viewType = 5;
                el.name = upper.substring(0, 1);
                list.add(el);
                letter = el.name;
            }
            // Every row is re-added as a clone, so after this call no row in mItems is a shared
            // node.
            list.add(node.clone());
        }
        // clear then addAll swaps in the grouped rows, and notifyDataSetChanged redraws, because
        // addAll on mItems bypasses the adapter.
        mAdapter.clear();
        mItems.addAll(list);
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Formats metres for nearby rows: 999 gives "999m", and 2500 gives 2.5 km, truncated to "2km".
     */
    private String distance(int m){
        if(m >= 1000){
            float km = m / 1000.0f;
            return ((int)km)+"km";
        }
        return m+"m";
    }
    /**
     * Uses the Normalizer path on API 9 and later, where java.text.Normalizer exists. Older
     * devices take the simpler path.
     */
    public static String upperASCII(String str){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            return upperASCIINew(str);
        } else {
            return upperASCIIOld(str);
        }
    }
	public static String upperASCIINew(String str){
        // NFD splits an accented letter into its base letter plus a combining mark, and the next
        // step removes the non-ASCII mark. For example, "Čehija" becomes "Cehija" and then
        // "CEHIJA".
        String normalized = Normalizer.normalize(str, Normalizer.Form.NFD);
        String pattern = "[^\\p{ASCII}]";
        String ascii = normalized.replaceAll(pattern, "");
        // Hyphens are dropped after upper-casing, and the replacements below follow. For example,
        // "Sri-Lanka" becomes "SRILANKA", and a "0" becomes the letter O.
        ascii = ascii.toUpperCase().replace("-", "");
        ascii = ascii.replace("0", "O");
        ascii = ascii.replace("|_", "L");
        ascii = ascii.replace("@", "A");
        ascii = ascii.replace("\u0192\u00c4", "A");
        ascii = ascii.replace("\u0192\u00e5", "C");
        ascii = ascii.replace("\u0192\u00ed", "E");
        ascii = ascii.replace("\u0192\u00a2", "G");
        ascii = ascii.replace("\u0192\u2122", "I");
        ascii = ascii.replace("\u0192\u2202", "K");
        ascii = ascii.replace("\u0192\u00aa", "L");
        ascii = ascii.replace("\u2248\u00d6", "N");

        ascii = ascii.replace("\u2248\u2020", "S");
        ascii = ascii.replace("\u2248\u2122", "U");
        ascii = ascii.replace("\u2248\u03a9", "Z");
        // Leading and trailing spaces are trimmed, so padded names compare and group by their
        // first real letter.
        ascii = ascii.trim();

        return ascii;
	}
    public static String upperASCIIOld(String str){
        // Without normalization, an accented letter is removed whole instead of reduced to its
        // base. For example, "Čehija" becomes "EHIJA".
        String ascii = str.replaceAll("[^\\p{ASCII}]", "");
        ascii = ascii.toUpperCase().replace("-", "");
        ascii = ascii.replace("0", "O");
        ascii = ascii.replace("|_", "L");
        ascii = ascii.replace("@", "A");
        ascii = ascii.replace("\u0192\u00c4", "A");
        ascii = ascii.replace("\u0192\u00e5", "C");
        ascii = ascii.replace("\u0192\u00ed", "E");
        ascii = ascii.replace("\u0192\u00a2", "G");
        ascii = ascii.replace("\u0192\u2122", "I");
        ascii = ascii.replace("\u0192\u2202", "K");
        ascii = ascii.replace("\u0192\u00aa", "L");
        ascii = ascii.replace("\u2248\u00d6", "N");

        ascii = ascii.replace("\u2248\u2020", "S");
        ascii = ascii.replace("\u2248\u2122", "U");
        ascii = ascii.replace("\u2248\u03a9", "Z");
        ascii = ascii.trim();

        return ascii;

    }

    /**
     * Slides the root view itself for the four transaction animations used in this class, and
     * returns an empty Animation so the transition lasts as long as the slide.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only on API 15 and later, and only once the view exists. Otherwise no slide runs and
        // only the empty 500 ms Animation is returned.
        if (mParent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        	switch(nextAnim){
        	// Exit on back: slides from 0 to one screen width to the right.
        	case android.R.anim.slide_out_right :
        		mParent.setTranslationX(0);
                mParent.animate().translationX(getResources().getDisplayMetrics().widthPixels).setDuration(500);
        		break;
        	// Exit on forward: slides from 0 to one screen width to the left.
        	case R.anim.slide_out_left :
        		mParent.setTranslationX(0);
                mParent.animate().translationX(-getResources().getDisplayMetrics().widthPixels).setDuration(500);
        		break;
        	// Enter on forward: starts one screen width to the right and slides to 0.
        	case R.anim.slide_in_left :
        		mParent.setTranslationX(getResources().getDisplayMetrics().widthPixels);
                mParent.animate().translationX(0).setDuration(500);
        		break;
        	// Enter on back: starts one screen width to the left and slides to 0.
        	case R.anim.slide_in_right :
        		mParent.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
                mParent.animate().translationX(0).setDuration(500);
        		break;
        	// Any other nextAnim, including 0 when no custom animation was set, returns null and
        	// leaves the transition to the fragment manager.
        	default: return null;
        	}
        	
        }
        // An Animation with no transformation changes nothing on screen. It gives the transition
        // the same 500 ms length as the slides above.
        Animation anim = new Animation() {
        };
        anim.setDuration(500);
        
        return anim;
    }
    /**
     * Builds one layout per Node.viewType and binds that node's fields into it. It reads the outer
     * fragment's inflater, footer and activity.
     */
    class Adapter extends ArrayAdapter<Node> {

        public Adapter(Context context) {
            // Resource and field id 0 are unused, because getView is overridden. The list passed
            // in is mItems, shared with the fragment.
            super(context, 0, 0, mItems);
        }

        @Override
        public int getViewTypeCount() {
            // Every viewType used as a type id must stay below this count, because ListView
            // requires getItemViewType < getViewTypeCount. The values in use run from 0 to 11.
            return 888;
        }

        @Override
        public int getItemViewType(int position) {
            // ListView hands back a convertView only from a row of the same type, which the casts
            // in the bind step below rely on.
            return getItem(position).viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Node item = getItem(position);
            View v;
            // A new view is built only when no recycled one is offered.
            if (convertView == null) {
                switch (item.viewType) {
                    case 0:
                        v = mInflater.inflate(R.layout.list_item, parent, false);
                        break;
                    case 1:
                        v = mInflater.inflate(R.layout.list_link_item, parent, false);
                        break;
                    case 2:
                        v = mInflater.inflate(R.layout.list_bezvizuvalsts, parent, false);
                        break;
                    case 3:
                        v = mInflater.inflate(R.layout.list_item_situacijavalsti, parent, false);
                        break;
		            case 4:
		            // 4 and 11 share a layout but stay distinct types, so recycling never mixes
		            // them.
		            case 11:
		            	v = mInflater.inflate(R.layout.list_country_item, parent, false);
		                break;
		            case 5:
                        v = mInflater.inflate(R.layout.list_letter, parent, false);
		                break;
		            case 6:
		                v = mInflater.inflate(R.layout.list_nearby_item, parent, false);
		                break;
                    case 7:
                        v = mInflater.inflate(R.layout.list_search_item, parent, false);
                        
                        // Type 7 rows hide the footer. Binding repeats this, because a recycled
                        // type 7 view skips this branch.
                        mFooterView.setVisibility(View.GONE);
                        break;	
                    case 8:
                        v = new FrameLayout(getActivity());
                        int padding = MainActivity.dp(10, getResources().getDisplayMetrics());
                        // Left padding is applied only before API 11. Top padding is always 10 dp.
                        v.setPadding(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? padding : 0, padding, 0, 0);
                        View help = mInflater.inflate(R.layout.dash_help, (FrameLayout)v, false);
                        help.setPadding(0, 0, 0, 0);
                        ((FrameLayout)v).addView(help);

                        v.findViewById(R.id.help_call).setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                try {
                                    // ACTION_CALL places the call directly and needs the
                                    // CALL_PHONE permission. A failure such as a SecurityException
                                    // is printed and ignored.
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    intent.setData(Uri.parse("tel:0037120000000"));
                                    startActivity(intent);
                                } catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        v.findViewById(R.id.help_write).setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Opens a chooser of apps that handle a mailto address. Any
                                    // failure is ignored.
                                    Uri uri = Uri.parse("mailto:help@consular.example");
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(uri);
                                    startActivity(Intent.createChooser(intent,"Send email"));
                                } catch(Exception e){
                                    
                                }
                            }
                        });
                        break;
                    case 9:
                        // Logo row: a white, full-width image with 10 dp of bottom padding.
                        v = new ImageView(getActivity());
                        v.setBackgroundColor(0xFFFFFFFF);
                        v.setPadding(0, 0, 0, MainActivity.dp(10, getResources().getDisplayMetrics()));
                        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ((ImageView)v).setImageResource(R.drawable.logos);
                        break;
                    case 10:
                        v = mInflater.inflate(R.layout.list_konsuls, parent, false);
                        break;
		            default:
                        // An unknown type leaves v null here. The fallback at the end of the
                        // method fills it in.
                        v = null;
                        break;
                }
            } else {
                // A recycled view already has the right layout for this type, so only binding
                // follows.
                v = convertView;
            }
            // Binding runs for both new and recycled views, so every field a type shows is set
            // here, including visibility reset when optional parts are absent.
            switch (item.viewType) {
		        case 0:
		            ((TextView)v).setText(item.name);
		            break;
                case 1:
                    // The title is shown only when linkTitle is non-empty. Otherwise it is hidden,
                    // so a recycled view does not keep an old title.
                    if(item.linkTitle != null && item.linkTitle.length() > 0){
                    	((TextView)v.findViewById(R.id.title)).setVisibility(View.VISIBLE);
                        ((TextView)v.findViewById(R.id.title)).setText(item.linkTitle);
                    } else {
                    	((TextView)v.findViewById(R.id.title)).setVisibility(View.GONE);
                    }
                    ((TextView)v.findViewById(R.id.text)).setText(item.linkDescription);
                    ((TextView)v.findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());
                    // The link text is shown only when the node has a link. Its tag holds the link
                    // string for the click handler.
                    if(item.link != null){
                        ((TextView)v.findViewById(R.id.link)).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.link).setTag(item.link);
                        v.findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                try {
                                    // A numeric tag opens a screen. For example, "0" opens
                                    // ConsularRegister and "12" opens a List with parentId 12.
                                    int linkId = Integer.parseInt((String) view.getTag());
                                    if(linkId == CONSULAR_REGISTER){
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, 
                                                R.anim.slide_in_right, android.R.anim.slide_out_right)
                                        .addToBackStack("list")
                                        .replace(R.id.content, new ConsularRegister()).commit();
                                    } else {
                                        List fragment = new List();
                                        Bundle args = new Bundle();
                                        args.putInt("parentId", linkId);
                                        fragment.setArguments(args);
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, 
                                                R.anim.slide_in_right, android.R.anim.slide_out_right)
                                        .addToBackStack("list")
                                        .replace(R.id.content, fragment).commit();
                                    }
                                } catch(Exception e){
                                    // not a node id, open the link as an URL
                                    try {
                                        // A non-numeric tag makes parseInt throw a
                                        // NumberFormatException, so it is opened as a URI with
                                        // ACTION_VIEW. If no app can open it, that failure is
                                        // ignored too.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) view.getTag())));
                                    } catch(Exception e1){
                                    }
                                }
                            }
                        });
                        ((TextView)v.findViewById(R.id.link)).setText(item.linkCaption);
                    } else {
                        ((TextView)v.findViewById(R.id.link)).setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    ((TextView)v.findViewById(R.id.countryLv)).setText(item.name);
                    ((TextView)v.findViewById(R.id.countryEng)).setText(item.descr);
                    break;
                case 3:
                    ((TextView)v).setText(item.linkDescription);
                    ((TextView)v).setMovementMethod(LinkMovementMethod.getInstance());
                    break;
		        case 4:
		        	((TextView)v.findViewById(R.id.countryLv)).setText(item.name);
		        	((TextView)v.findViewById(R.id.countryEng)).setText(item.rawData.optString("nameEng"));
                    break;
		        case 5:
		            ((TextView)v).setText(item.name);
		            break;
                case 6:
                    ((TextView)v.findViewById(R.id.title)).setText(item.name);
                    ((TextView)v.findViewById(R.id.country)).setText(item.rawData.optString("city"));
                    ((TextView)v.findViewById(R.id.distance)).setText(distance(item.distance));
                    break;
		        case 7:
                    // Binding a search row also hides the footer, which covers recycled type 7
                    // views.
                    mFooterView.setVisibility(View.GONE);
                    if(item.linkTitle != null && item.linkTitle.length() > 0){
                    	((TextView)v.findViewById(R.id.title)).setVisibility(View.VISIBLE);
                        ((TextView)v.findViewById(R.id.title)).setText(item.linkTitle);
                    } else {
                    	((TextView)v.findViewById(R.id.title)).setVisibility(View.GONE);
                    }
                    ((TextView)v.findViewById(R.id.text)).setText(item.linkDescription);
                    break;
                case 10:
                    ((TextView)v.findViewById(R.id.title)).setText(item.name);
                    ((TextView)v.findViewById(R.id.city)).setText(item.rawData.optString("city"));
                    break;
		        case 11:
		        	((TextView)v.findViewById(R.id.countryLv)).setText(item.name);
		        	((TextView)v.findViewById(R.id.countryEng)).setText(item.rawData.optString("nameEng"));
                    break;
                default:
                    break;
            }
            // unknown view types fall back to a plain debug text
            if (v == null) {
                TextView t = new TextView(getActivity());
                t.setText(item.id+" "+item.templateName + item.name);
                v = t;
            }
            
            return v;
        }
       
    }
}
