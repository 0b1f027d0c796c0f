package lv.gov.evrolix;

import android.location.Location;
import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One item of the API's "data" object, or a row that List builds for its adapter.
 */
public class Node implements Cloneable {

    /**
     * Node id to its name, so a search result can show the title of its parent.
     */
    public static HashMap<Integer, String> mParentTitleMapping = new HashMap<Integer, String>();

    public int id, parentId, templateId, sort, viewType, distance;
    public String templateName, name, descr, search, countrySynonims, linkTitle, link, linkCaption;
    public Spanned linkDescription;
    public JSONObject rawData;
    public Location location;

    public Node() {
    }

    public Node(String name, String descr, int viewType) {
        this.name = name;
        this.descr = descr;
        this.viewType = viewType;
    }

    /**
     * Articles (templateId 2) show as row type 1 with title, text and link, consulates
     * (templateId 7) as row type 10, everything else as a plain row (0). search and
     * countrySynonims hold the List.upperASCII form that List matches against.
     */
    public Node(JSONObject obj) {
        rawData = obj;
        id = obj.optInt("id");
        parentId = obj.optInt("parent_id");
        templateId = obj.optInt("template_id");
        templateName = obj.optString("template_name");
        name = obj.optString("name");
        sort = obj.optInt("sort");
        linkTitle = name;
        linkDescription = Html.fromHtml(obj.optString("text"));
        descr = linkDescription.toString();
        link = obj.has("link") ? obj.optString("link") : null;
        linkCaption = obj.optString("link_caption");
        search = List.upperASCII(name + " " + descr);
        countrySynonims = List.upperASCII(obj.optString("country_synonims"));
        viewType = templateId == 2 ? 1 : templateId == 7 ? 10 : 0;
        mParentTitleMapping.put(id, name);
    }

    @Override
    public Node clone() {
        try {
            return (Node) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
