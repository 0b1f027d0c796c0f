/*
 * Builds the home screen of tiles, each of which swaps a different fragment into R.id.content, and
 * caches its inflated view so that later onCreateView calls hand back that same view. On the first
 * creation per MainActivity it asks the Api for "get_last_update". If the server's update
 * timestamp is newer than MainActivity.LAST_UPDATE, it replaces itself with OldInfo. Navigation
 * passes four custom animation ids, and onCreateAnimation maps those same ids onto translations of
 * the cached view, so the two sets must stay in step.
 */
package lv.gov.evrolix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class Dashboard extends Fragment {

	/**
	 * Cached root view, set on first inflation and kept for the fragment's lifetime;
	 * onCreateAnimation moves this view directly, so it must be the view that is actually on
	 * screen.
	 */
	private View mParent;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// On a return from the back stack the old view is reused, keeping its listeners and the
		// last_refresh layout changes, and the news check and inflation below are skipped.
		if( mParent != null )
		{
			// A view can have only one parent, so it is detached from the container it was last in
			// before the framework attaches it again.
			if( mParent.getParent() != null )
			{
				((ViewGroup) mParent.getParent()).removeView( mParent );
			}

			return mParent;
		}

		// The flag lives on MainActivity, so the check runs once per activity instance even though
		// this fragment recreates its view on each return; it is set before the request, so
		// another onCreateView while the request is pending sends nothing.
		if( ! ((MainActivity) getActivity()).mCheckedForNews )
		{
			((MainActivity) getActivity()).mCheckedForNews = true;

			new Api.Builder(getActivity())
				 .addMethod( "get_last_update" )
				 .setResponseListener( new Response()
				 {
					 @Override public void onResponse( JSONObject response )
					 {
						 try
						 {
							 // optJSONObject returns null when "data" is missing, which throws
							 // here and lands in the catch; a missing "update_timestamp" gives
							 // optLong's default of 0, so no redirect follows.
							 MainActivity.DATA_UPDATE_AVAILABLE_SINCE = response.optJSONObject( "data" ).optLong( "update_timestamp" );

							// Example: LAST_UPDATE 100 and update_timestamp 250 means newer data
							// exists, so OldInfo replaces the dashboard; this transaction is not
							// added to the back stack, so Back does not undo it.
							if( MainActivity.LAST_UPDATE < MainActivity.DATA_UPDATE_AVAILABLE_SINCE )
								getActivity().getSupportFragmentManager()
											 .beginTransaction()
											 .setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right )
											 .replace( R.id.content, new OldInfo() )
											 .commit();
						 }
						 catch( Exception e )
						 {
							 e.printStackTrace();
						 }

					 }
				 }).build();
		}

		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate( R.layout.fragment_dash, container, false );

		mParent = view;

		view.findViewById( R.id.last_refresh_text ).setVisibility( View.GONE );

		view.findViewById( R.id.help_call ).setOnClickListener( new View.OnClickListener()
		{
			@Override public void onClick( View view )
			{
				try
				{
					// ACTION_CALL places the call directly instead of opening the dialer; without
					// the call permission or a handling app, startActivity throws and the catch
					// absorbs it.
					Intent intent = new Intent( Intent.ACTION_CALL );
					intent.setData( Uri.parse( "tel:0000000000" ) );
					startActivity( intent );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		} );

		 view.findViewById( R.id.help_write ).setOnClickListener( new View.OnClickListener() {
             @Override public void onClick( View v ) {
                 try
                 {
                     final Uri     uri = Uri.parse( "mailto:help@consular.example" );
                     final Intent  mail = new Intent( Intent.ACTION_SENDTO );
                     mail.setData( uri );

                     // ACTION_SENDTO with a mailto URI offers only apps that handle that scheme;
                     // any exception from startActivity is ignored.
                     startActivity( Intent.createChooser( mail, "Send email" ) );
                 }
                 catch( Exception e ) {}
             }
		} );


		view.findViewById( R.id.dash_info ).setOnClickListener( new View.OnClickListener()
		{
			@Override public void onClick( View view )
			{
				// This tile passes an "id" argument to List, while the List tiles in mDashClick
				// pass "parentId" or "search" instead.
				List infoMenu = new List();
				Bundle args  = new Bundle();
				args.putInt( "id", 4 );
				infoMenu.setArguments( args );

				getActivity().getSupportFragmentManager()
							 .beginTransaction()
							 .setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right )
							 .addToBackStack( "dash" )
							 .replace( R.id.content, infoMenu )
							 .commit();
			}
		} );

		// One shared listener serves these six tiles and tells them apart by view id.
		view.findViewById( R.id.dash_travel_plan ).setOnClickListener( mDashClick );
		view.findViewById( R.id.dash_travel_advices ).setOnClickListener( mDashClick );
		view.findViewById( R.id.dash_risks ).setOnClickListener( mDashClick );
		view.findViewById( R.id.dash_consular_help ).setOnClickListener( mDashClick );
		view.findViewById( R.id.dash_consular_register ).setOnClickListener( mDashClick );
		view.findViewById( R.id.dash_search ).setOnClickListener( mDashClick );

		View lastRefresh = view.findViewById( R.id.last_refresh );
		// On first launch the refresh bar keeps a 10 dp slot but is hidden, so it takes little
		// room without collapsing the layout the way GONE would.
		if( lastRefresh != null && MainActivity.FIRST_LAUNCH )
		{
			lastRefresh.setVisibility( View.INVISIBLE );
			lastRefresh.getLayoutParams().height = MainActivity.dp( 10, getResources().getDisplayMetrics() );
		}

		return view;
	}

	/**
	 * Each case pushes a fragment under the back stack name "dash", so Back returns to this
	 * dashboard and its cached view.
	 */
	private View.OnClickListener mDashClick = new View.OnClickListener()
	{
		@Override public void onClick( View view )
		{
			switch( view.getId() )
			{
				case R.id.dash_travel_plan:
					getActivity().getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right )
								.addToBackStack( "dash" )
								.replace( R.id.content, new Todo() )
								.commit();
					break;

				case R.id.dash_travel_advices:
					List advices = new List();
					Bundle args  = new Bundle();
					args.putString( "title", getString( R.string.dash_travel_advice ) );
					args.putInt( "parentId", 7 );
					advices.setArguments( args );

					getActivity().getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right )
								.addToBackStack( "dash" )
								.replace( R.id.content, advices )
								.commit();
					break;

				case R.id.dash_risks:
					List risks = new List();
					// args was declared in the travel-advices case; a switch body is one scope, so
					// later cases reassign it without declaring it again.
					args  = new Bundle();
					args.putString( "title", getString( R.string.dash_risks ) );
					args.putInt( "parentId", 36 );
					risks.setArguments( args );

					getActivity().getSupportFragmentManager()
								 .beginTransaction()
								 .setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right )
								 .addToBackStack( "dash" )
								 .replace( R.id.content, risks )
								 .commit();
					break;

				case R.id.dash_consular_help:
					getActivity().getSupportFragmentManager()
								 .beginTransaction()
								 .setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right )
								 .addToBackStack( "dash" )
								 .replace( R.id.content, new ConsularHelp() )
								 .commit();
					break;

				case R.id.dash_consular_register:
					getActivity().getSupportFragmentManager()
								 .beginTransaction()
								 .setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right )
								 .addToBackStack( "dash" )
								 .replace( R.id.content, new ConsularRegister() )
								 .commit();
					break;

				case R.id.dash_search:
					List search = new List();
					args  = new Bundle();
					args.putString( "title", getString( R.string.dash_search ) );
					// The search case passes a boolean flag instead of a parentId.
					args.putBoolean( "search", true );
					search.setArguments( args );

					 getActivity().getSupportFragmentManager()
								  .beginTransaction()
								  .setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, android.R.anim.slide_out_right )
								  .addToBackStack( "dash" )
								  .replace( R.id.content, search )
								  .commit();
					break;

			}
		}
	};

	/**
	 * Moves the cached view with ViewPropertyAnimator rather than returning a real transform: each
	 * known id sets a start offset of one screen width and glides to the end over 500 ms. For
	 * example, slide_in_left on a 1080 px wide screen starts at x = 1080 and moves to 0. An
	 * unknown id returns null, leaving the framework to its own handling.
	 */
	@Override
	public Animation onCreateAnimation( int transit, boolean enter, int nextAnim )
	{
		if( mParent != null )
		{
			switch( nextAnim )
			{
				case R.anim.slide_in_left:
					mParent.setTranslationX( getResources().getDisplayMetrics().widthPixels );
					mParent.animate().translationX( 0 ).setDuration( 500 );
					break;

				case android.R.anim.slide_out_right:
					mParent.setTranslationX( 0 );
					mParent.animate().translationX( getResources().getDisplayMetrics().widthPixels ).setDuration( 500 );
					break;

				case R.anim.slide_in_right:
					mParent.setTranslationX( - getResources().getDisplayMetrics().widthPixels );
					mParent.animate().translationX( 0 ).setDuration( 500 );
					break;

				case R.anim.slide_out_left:
					mParent.setTranslationX( 0 );
					mParent.animate().translationX( - getResources().getDisplayMetrics().widthPixels ).setDuration( 500 );
					break;

				default:
					return null;
			}
		}

		// Applies no transform but lasts 500 ms, so the transaction waits while the view moves; it
		// is also returned when mParent is null.
		Animation anim = new Animation() {};
		anim.setDuration( 500 );

		return anim;
	}
}
