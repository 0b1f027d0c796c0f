/*
 * Shows a travel checklist whose rows come from two JSON arrays in MainActivity's mPrefs: built-in
 * items under "inAppTodos" and the user's own items under "mytodo". loadTodos fills the shared
 * mData list through the adapter, built-in items first. Every change (toggle, add, edit, delete,
 * clear) mutates mData, notifies the adapter and calls save, which splits the list back into the
 * two keys. User items are added and edited in an overlay panel with a text field. Built-in rows
 * instead open another fragment chosen by their linkId.
 */
package lv.gov.evrolix;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Todo extends Fragment{
	
	/**
	 * ArrayAdapter keeps this same list, so mAdapter.add and clear change mData directly and a
	 * ListView position equals an index here.
	 */
	private ArrayList<TodoItem> mData = new ArrayList<Todo.TodoItem>();
	private Adapter mAdapter;
	private ListView mListView;
	private LayoutInflater mInflater;
	private View mTodoAddBg;
	private EditText mTodoTitle;
	private Button mTodoSave, mTodoDelete, mAddTodo;
	private View mParent;
	/**
	 * Index in mData of the user item being edited; 0 marks "adding a new item", which is why save
	 * and delete test it with > 0.
	 */
	private int mEditIndex = 0;
	
	public Todo(){ }
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		mParent = inflater.inflate(R.layout.fragment_todo, container, false);
		
		// Unchecks every item: the stored built-in array is removed and done flags are reset in
		// memory, then save writes both arrays again and loadTodos rebuilds the list from them.
		mParent.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MainActivity)getActivity()).mPrefs.edit().remove("inAppTodos").commit();
				for(TodoItem i : mData){
					i.done = false;
				}
				save();
				loadTodos();
			}
		});
				
		
		mTodoAddBg = mParent.findViewById(R.id.todo_add_bg);
		mTodoTitle = (EditText) mParent.findViewById(R.id.todo_title);
		mTodoSave = (Button) mParent.findViewById(R.id.todo_save);
		mTodoDelete =  (Button) mParent.findViewById(R.id.todo_delete);
		mAddTodo =  (Button) mParent.findViewById(R.id.addTodo);
		
		// The add/edit overlay starts hidden; showAddTodo and hideTodoAdd fade it in and out.
		mTodoAddBg.setVisibility(View.GONE);
		
		mAddTodo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new todo is never in edit mode
				mEditIndex = 0;
				showAddTodo();
			}
		});
		
		mTodoDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The keyboard is dismissed and the overlay hidden before the list changes; any
				// exception is swallowed silently.
				try{
					mTodoTitle.clearFocus();
					((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(mTodoTitle.getWindowToken(), 0);
					
					hideTodoAdd();
					
					// Edit mode
					if(mEditIndex > 0){
						// mEditIndex is set only by a user row's edit icon, so this removes a user
						// item, which sits after all built-in items.
						mData.remove(mEditIndex);
						mAdapter.notifyDataSetChanged();
						save();
					}
					
					mTodoTitle.setText(null);
				}catch(Exception e){}
			}
		});
		
		mTodoSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					mTodoTitle.clearFocus();
					((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(mTodoTitle.getWindowToken(), 0);
					
					hideTodoAdd();
					
					// Edit mode
					if(mEditIndex > 0){
						mData.get(mEditIndex).title = mTodoTitle.getText().toString();
					}else{
						// New items are user items appended after the built-in rows; the JSON has
						// no "done" key, so they start unchecked.
						mData.add(new TodoItem(0, new JSONObject().put("title",mTodoTitle.getText().toString()), false));
					}
					mAdapter.notifyDataSetChanged();

					save();
					mTodoTitle.setText(null);
				}catch(Exception e){}
			}
		});
		
		mParent.findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		// The adapter must exist before loadTodos, which fills it through mAdapter.add.
		mAdapter = new Adapter(getActivity(), mData);
		loadTodos();
		
		mListView = (ListView) mParent.findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				
				// Tapping a row toggles its done flag and persists it at once.
				mData.get(index).done = !mData.get(index).done;
				mAdapter.notifyDataSetChanged();
				save();	
			}
		});
		mListView.setAdapter(mAdapter);
		
		((TextView) mParent.findViewById(R.id.actionbar_title)).setText(R.string.dash_travel_plan);
		View last = mParent.findViewById(R.id.last_refresh);
		
		// The view is kept in the layout but made invisible and squeezed to 1 dp, converted to
		// pixels for this screen.
		if(last != null){
			last.setVisibility(View.INVISIBLE);
			last.getLayoutParams().height = MainActivity.dp(1, getResources().getDisplayMetrics());
		}
		
		return mParent;
	}
	
	/**
	 * Restores ADJUST_NOTHING for whatever screen comes next, undoing onResume's setting.
	 */
	public void onPause() {
		super.onPause();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}
	
	public void onResume() {
		super.onResume();
		
		((TextView) mParent.findViewById(R.id.last_refresh_text))
		.setText(MainActivity.getLastRefreshText(getActivity()));
		
		// ADJUST_RESIZE lets the window shrink while the keyboard is open, so the text field in
		// the overlay stays visible.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	/**
	 * Rebuilds both arrays from mData on each call and writes them with a synchronous commit; a
	 * JSON failure skips the write.
	 */
	private void save(){
		try{
			JSONArray inAppTodos = new JSONArray();
			JSONArray myTodos = new JSONArray();
			for(TodoItem t : mData){
				if(t.inApp){
					// Built-in items keep linkId so their question icon still works after a
					// reload; user items store only title and done.
					inAppTodos.put(new JSONObject().put("title", t.title).put("done", t.done).put("linkId", t.linkId));
				}else{
					myTodos.put(new JSONObject().put("title", t.title).put("done", t.done));
				}
			}
			((MainActivity)getActivity()).mPrefs.edit()
			.putString("inAppTodos", inAppTodos.toString())
			.putString("mytodo", myTodos.toString())
			.commit();
		}catch(Exception e){ }
	}
	
	private void hideTodoAdd(){
		// Fades to alpha 0 and only then sets GONE, so the panel disappears after the fade and not
		// before it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
			mTodoAddBg.animate().alpha(0).setListener(new Animator.AnimatorListener() {
				public void onAnimationStart(Animator animation) {}
				public void onAnimationRepeat(Animator animation) {}
				public void onAnimationEnd(Animator animation) {
					mTodoAddBg.setVisibility(View.GONE);						
				}
				public void onAnimationCancel(Animator animation) {}
			});
		}else{
			mTodoAddBg.setVisibility(View.GONE);
		}
	}
	
	private void showAddTodo(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
			mTodoAddBg.setVisibility(View.VISIBLE);
			mTodoAddBg.setAlpha(0);
			// Clearing the listener matters: the animator keeps the last listener, and
			// hideTodoAdd's onAnimationEnd would otherwise set the panel GONE right after this
			// fade-in.
			mTodoAddBg.animate().alpha(1).setListener(null);
		}else{
			mTodoAddBg.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads the built-in array, seeding defaults the first time, then refills the adapter with
	 * built-in items followed by user items.
	 */
	private void loadTodos(){
		
		JSONArray todos = new JSONArray();
		String inApp = ((MainActivity)getActivity()).mPrefs.getString("inAppTodos", null);
		
		try{
			if(inApp != null){
				todos = new JSONArray(inApp);
			}else{
				// Default built-in items: titles carry <b> markup shown by Html.fromHtml, and each
				// linkId picks the screen opened from the row.
				todos.put(new JSONObject()
				.put("title","Pārbaudi, vai <b>pase</b> derīga ieceļošanai konkrētajā valstī")
				.put("linkId",8));
				
				todos.put(new JSONObject()
				.put("title","Pārbaudi, vai nepieciešama <b>vīza</b>")
				.put("linkId",25));
				
				todos.put(new JSONObject()
				.put("title","Iegādājies <b>ceļojuma apdrošināšanas polisi</b>")
				.put("linkId",20));
				
				todos.put(new JSONObject()
				.put("title","Noformē bezmaksas <b>EVAK</b>")
				.put("linkId",20));
				
				todos.put(new JSONObject()
				.put("title","Reģistrējies <b>Konsulārajā reģistrā</b>")
				.put("linkId",List.CONSULAR_REGISTER));
				
				todos.put(new JSONObject()
				.put("title","Noskaidro ceļojuma mērķim tuvāko <b>Latvijas pārstāvniecību</b>")
				.put("linkId",26));
				
				todos.put(new JSONObject()
				.put("title","Uzzini, vai ceļot uz konkrēto valsti ir <b>droši</b>")
				.put("linkId",36));
				
				todos.put(new JSONObject()
				.put("title","Noskaidro, vai nepieciešams <b>vakcinēties</b>")
				.put("linkId",728));
				
				((MainActivity)getActivity()).mPrefs.edit().putString("inAppTodos", todos.toString()).commit();
			}
		}catch(Exception e){ }

		try{
			// Clearing through the adapter also empties mData, so repeated loads (for example
			// after Clear) do not duplicate rows.
			mAdapter.clear();
			
			for(int x = 0, max = todos.length(); x < max; ++x){
				JSONObject s = todos.optJSONObject(x);
				mAdapter.add(new TodoItem(x, s, true));
			}
			
			try{
				// A missing "mytodo" key falls back to "[]", giving no user items.
				JSONArray myTodos = new JSONArray(((MainActivity)getActivity()).mPrefs.getString("mytodo", "[]"));
				
				for(int x = 0, max = myTodos.length(); x < max; ++x){
					JSONObject s = myTodos.optJSONObject(x);
					mAdapter.add(new TodoItem(x, s, false));
				}
			}catch (Exception e) { e.printStackTrace(); }
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Property animations move the whole view by one screen width over 500 ms, for example
		// from widthPixels to 0 when sliding in from the right.
		if(mParent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			switch(nextAnim){
				case android.R.anim.slide_out_right:
					mParent.setTranslationX(0);
					mParent.animate().translationX(getResources().getDisplayMetrics().widthPixels).setDuration(500);
				break;
				
				case R.anim.slide_in_left:
					mParent.setTranslationX(getResources().getDisplayMetrics().widthPixels);
					mParent.animate().translationX(0).setDuration(500);
					break;
					

				case R.anim.slide_in_right:
					mParent.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
					mParent.animate().translationX(0).setDuration(500);
					break;
					
				case R.anim.slide_out_left:
					mParent.setTranslationX(0);
					mParent.animate().translationX(-getResources().getDisplayMetrics().widthPixels).setDuration(500);
				break;	

				// Returning null leaves any other transition to the framework's default handling.
				default:
					return null;
			}
		}
		
		// An empty Animation of the same 500 ms is returned so the fragment transition lasts as
		// long as the property animation above.
		Animation a = new Animation() {};
		a.setDuration(500);
		return a;
	}
	
	/**
	 * Caches the row's child views on the row via setTag, so recycled rows skip findViewById.
	 */
	static class Holder{
		public ImageView checkbox, edit;
		public TextView title;
		
		public Holder(View v){
			checkbox = (ImageView) v.findViewById(R.id.checkbox);
			edit = (ImageView) v.findViewById(R.id.edit);
			title = (TextView) v.findViewById(R.id.title);
		}
	}
	
	/**
	 * opt* getters give defaults when keys are missing: done false, title "", linkId 0.
	 */
	static class TodoItem{
		public String title;
		public boolean inApp;
		public int index, linkId;
		public boolean done;
		
		public TodoItem(int index, JSONObject o, boolean inApp){
			done = o.optBoolean("done");
			title = o.optString("title");
			linkId = o.optInt("linkId");
			this.inApp = inApp;
		}
	}
	
	class Adapter extends ArrayAdapter<TodoItem>{
		
		public Adapter(Context c, ArrayList<TodoItem> l){
			// Both resource ids are 0 because getView inflates list_todo itself.
			super(c, 0,0, l);
		}
		
		public View getView(final int pos, View convertView, ViewGroup parent){
			
			// Inflates only when there is no recycled row; a reused row already carries its
			// Holder.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.list_todo, parent, false);
				convertView.setTag(new Holder(convertView));
			}
			
			final TodoItem d = getItem(pos);
			Holder holder = (Holder) convertView.getTag();
			
			// Titles are parsed as HTML, so the <b> tags in the default items render as bold.
			holder.title.setText(Html.fromHtml(d.title));
			
			if(d.done){
				holder.title.setTextColor(0xffbcbcbc);
				holder.checkbox.setImageResource(R.drawable.checkbox_checked);
			}else{
				holder.title.setTextColor(0xff231f20);
				holder.checkbox.setImageResource(R.drawable.checkbox);
			}
			
			if(d.inApp){
				
				holder.edit.setImageResource(R.drawable.todo_question);
				// Position is stored on the icon and read at click time, because recycled rows get
				// new listeners and positions.
				holder.edit.setTag((Integer)pos);
				holder.edit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						try{
							// linkId -1 and List.CONSULAR_REGISTER both open ConsularRegister and
							// differ only in the back stack name.
							if(mData.get((Integer)v.getTag()).linkId == -1){
								getActivity().getSupportFragmentManager().beginTransaction()
								.setCustomAnimations(R.anim.slide_in_left,
										R.anim.slide_out_left,
										R.anim.slide_in_right,
										android.R.anim.slide_out_right)
								.addToBackStack("dash")
								.replace(R.id.content, new ConsularRegister())
								.commit();
								return;
							}
							
							if(mData.get((Integer)v.getTag()).linkId == List.CONSULAR_REGISTER){
								getActivity().getSupportFragmentManager().beginTransaction()
								.setCustomAnimations(R.anim.slide_in_left,
										R.anim.slide_out_left,
										R.anim.slide_in_right,
										android.R.anim.slide_out_right)
								.addToBackStack("list")
								.replace(R.id.content, new ConsularRegister())
								.commit();
								return;
							}
							
							// Any other linkId opens a List fragment with that id as its
							// "parentId" argument.
							List l = new List();
							Bundle b = new Bundle();
							b.putInt("parentId", mData.get((Integer)v.getTag()).linkId);
							l.setArguments(b);
							
							getActivity().getSupportFragmentManager().beginTransaction()
							.setCustomAnimations(R.anim.slide_in_left,
									R.anim.slide_out_left,
									R.anim.slide_in_right,
									android.R.anim.slide_out_right)
							.addToBackStack("dash")
							.replace(R.id.content, l)
							.commit();
						}catch(Exception e){}
					}
				});
				
			}else{
				
				holder.edit.setImageResource(R.drawable.todo_edit);
				holder.edit.setTag((Integer)pos);
				// The title is kept under a second tag key so the click can prefill the text field
				// without reading mData.
				holder.edit.setTag(R.id.todo_title, d.title);
				
				holder.edit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						try{
							// Shows the overlay, then switches to edit mode for this row and
							// prefills its current title.
							showAddTodo();
							mEditIndex = (Integer)v.getTag();
							mTodoTitle.setText((String)v.getTag(R.id.todo_title));
						}catch(Exception e){}
					}
				});
				
			}
			
			return convertView;
		}
		
	}
}
