/*
 * Shows a paged list of leaseholds from a search request and lets the user narrow it with filters
 * held in this fragment's fields. configLayoutActionBar builds the filter bar (district, rent,
 * sorting, more, title) inside the action bar. configUI sets up the list adapter and fetches the
 * tag group from which the "more" panel of type, direction, city, room and institution tags is
 * built. District, rent, sorting and title changes reload page 1 at once, while "more" panel taps
 * only change fields until the search button is pressed. updateData turns the fields into one
 * getSearch call per page, guarded by mLoadingPage and mEndPage, and updateUIRunnable rebuilds the
 * bar labels from the same fields.
 */
package com.meldetec.gangpiaojia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.GeneralFragmentActivity;
import com.meldetec.gangpiaojia.HomeActivity;
import com.meldetec.gangpiaojia.MyApplication;
import com.meldetec.gangpiaojia.R;
import com.meldetec.gangpiaojia.SessionManager;
import com.meldetec.gangpiaojia.Util;
import com.meldetec.gangpiaojia.service.GeneralService;
import com.meldetec.gangpiaojia.service.ResponseHandler;
import com.meldetec.gangpiaojia.service.ServiceManager;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.Tag;
import com.meldetec.gangpiaojia.service.model.TagGroup;
import com.meldetec.gangpiaojia.ui.dialog.TwoFieldsInputDialogFragment;
import com.meldetec.gangpiaojia.ui.row_view_factory.LeaseholdRowViewFactory;
import com.meldetec.gangpiaojia.ui.row_view_factory.RowViewFactoryListAdapter;
import com.meldetec.util.ListDialogFragment;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Extends BaseListFragment, from which mListView, mAdapter, mHandler, mLayoutActionBar and
 * mLayoutActionBarContent are used here without being declared.
 */
public class FilterFragment extends BaseListFragment {

	private static String TAG = "FilterFragment";

	protected List<Leasehold> mLeaseholds = new ArrayList<Leasehold>();
	protected LeaseholdRowViewFactory mFactory = null;
	protected LeaseholdRowViewFactory.LeaseholdRowViewFactoryCallback mFactoryCallback = null;

	/**
	 * Selected house type code from Constant.getHouseTypes(); null means no type filter and is
	 * sent as null.
	 */
	protected String mType = null;
	/**
	 * Face direction tag id, or -1 for none; -1 is sent to the search as null.
	 */
	protected int face_direction_id = -1;
	/**
	 * City tag id from the city_hk list, or -1 for none.
	 */
	protected int city_id = -1;
	/**
	 * District uses 0, not -1, to mean all districts; the district dialog, the bar label and
	 * updateData all test against 0.
	 */
	protected int district_id = 0;
	/**
	 * Room count 1 to 4 from the room tags, or -1 for none.
	 */
	protected int n_room = -1;
	/**
	 * Rent bounds are whole numbers; 0 means that bound is unset, and both at 0 shows the plain
	 * rent label.
	 */
	protected int rent_ceiling = 0;
	protected int rent_floor = 0;
	/**
	 * One of Constant.getFilterSortingValues(); its index in that list also picks the matching
	 * label in Constant.getFilterSortings().
	 */
	protected String sorting = Constant.FILTER_SORT_DEFAULT;
	/**
	 * Free-text title search; empty or null is sent as null.
	 */
	protected String title = "";
	/**
	 * Multi-select institution ids, kept in tap order, which is also their order in the request
	 * CSV.
	 */
	protected List<Integer> institution_nearby_id = new ArrayList<Integer>();

	/**
	 * When true, configUI opens the "more" panel as soon as the UI is set up.
	 */
	protected boolean mIsShowMore = false;
	/**
	 * Page most recently asked for through updateDataWithPagination, or stepped back after a
	 * failure.
	 */
	protected int mPageNo = 1;
	/**
	 * Page whose request is in flight or finished less than a second ago, or -1; a page is
	 * requested only when it is greater than this.
	 */
	protected int mLoadingPage = -1;
	/**
	 * First page that came back empty, or -1 until then; pages at or beyond it are never
	 * requested.
	 */
	protected int mEndPage = -1;

	// UI
	protected View mLayoutFilterDistrict, mLayoutFilterRent, mLayoutFilterSorting, mLayoutFilterMore;
	protected TextView mTxtFilterDistrict, mTxtFilterRent, mTxtFilterSorting, mTxtFilterMore;
	protected EditText mEditSearchTitle;
	protected View mScrollMoreTag;
	protected ViewGroup mLayoutMoreTag;

	public static FilterFragment getInstance() {
		FilterFragment frag = new FilterFragment();
		return frag;
	}

	/**
	 * isShowMore makes configUI click the "more" button so the tag panel starts open.
	 */
	public static FilterFragment getInstance(boolean isShowMore) {
		FilterFragment frag = new FilterFragment();
		frag.mIsShowMore = isShowMore;
		return frag;
	}

	/**
	 * Each null argument leaves that filter at its unset default, so callers can preset only some
	 * filters.
	 */
	public static FilterFragment getInstance(String type, Integer face_direction_id, Integer city_id, Integer district_id, List<Integer> institution_nearby_id, Integer n_room) {
		FilterFragment frag = new FilterFragment();
		if (type != null) frag.mType = type;
		if (face_direction_id != null) frag.face_direction_id = face_direction_id;
		if (city_id != null) frag.city_id = city_id;
		if (district_id != null) frag.district_id = district_id;
		// Copied so that later institution taps in this fragment do not change the caller's list.
		if (institution_nearby_id != null) frag.institution_nearby_id = new ArrayList<Integer>(institution_nearby_id);
		if (n_room != null) frag.n_room = n_room;
		return frag;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads only while on page 1, so coming back from a detail screen after scrolling keeps
		// the pages already appended.
		if (mPageNo == 1) updateData();
	}

	@Override
	public String getTitle() {
		return Util.getString(R.string.filter_title);
	}

	@Override
	public int layoutRes() {
		return R.layout.fragment_filter;
	}

	@Override
	protected void configLayoutActionBar() {
		super.configLayoutActionBar();

		// A null activity or a HomeActivity host hides the back button; any other host shows it.
		Activity activity = getActivity();

		// Back
		mLayoutActionBarContent.findViewById(R.id.layout_back)
			.setVisibility(
				activity == null || activity instanceof HomeActivity
				? View.GONE
				: View.VISIBLE
			);

		// Search
		mLayoutActionBarContent.findViewById(R.id.layout_right).setVisibility(View.INVISIBLE);
		((TextView) mLayoutActionBarContent.findViewById(R.id.txt_right)).setText(Util.getString(R.string.filter_search));
		// The search button starts invisible and is shown only while the "more" panel is open;
		// pressing it hides both and reloads from page 1 with the tags chosen in the panel.
		mLayoutActionBarContent.findViewById(R.id.layout_right).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mLayoutActionBarContent.findViewById(R.id.layout_right).setVisibility(View.GONE);
					mScrollMoreTag.setVisibility(View.GONE);
					updateDataWithPagination(1);
				}
			}
		);

		// Filter View
		LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added to the action bar, so the filter bar sits under
		// the action bar content.
		View view = inflater.inflate(R.layout.filter_view_filter, null, false);
		mLayoutFilterDistrict = view.findViewById(R.id.layout_district);
		mLayoutFilterRent = view.findViewById(R.id.layout_rent);
		mLayoutFilterSorting = view.findViewById(R.id.layout_sorting);
		mLayoutFilterMore = view.findViewById(R.id.layout_more);

		mTxtFilterDistrict = (TextView) view.findViewById(R.id.txt_district);
		mTxtFilterRent = (TextView) view.findViewById(R.id.txt_rent);
		mTxtFilterSorting = (TextView) view.findViewById(R.id.txt_sorting);
		mTxtFilterMore = (TextView) view.findViewById(R.id.txt_more);

		mEditSearchTitle = (EditText) view.findViewById(R.id.edit_title);
		mEditSearchTitle.setOnEditorActionListener(
			new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					// Only the Done action commits the title and reloads; returning false still
					// lets the editor's default handling run.
					if (i == EditorInfo.IME_ACTION_DONE) {
						title = mEditSearchTitle.getText().toString();
						updateDataWithPagination(1);
					}
					return false;
				}
			}
		);

		mLayoutActionBar.addView(view);

		mLayoutFilterDistrict.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Position 0 of the list is the "all districts" entry, so every district sits
					// one place after its index in district_hk.
					final List<Tag> districts = Util.getTagGroup().district_hk;
					List<String> districtNames = Util.getTagNames(districts);
					districtNames.add(0, Util.getString(R.string.filter_district_all));

					// The preselected row is the current district's index plus one to skip the
					// "all" entry.
					onHandleSelection(
						null, districtNames,
						Util.getIndexOfTagById(districts, district_id) + 1,
						new ListDialogFragment.ListDialogFragmentCallback() {
							@Override
							public void onClickPositiveButton(
								ListDialogFragment fragment,
								DialogInterface dialog,
								boolean[] selectedItems,
								int selection
							) {
								// Selection 0 clears the district; otherwise the one-place shift
								// is undone, so choosing position 3 stores districts.get(2).id.
								if (selection == 0)
									district_id = 0;
								else
									district_id = districts.get(selection - 1).id;

								updateDataWithPagination(1);
							}

							@Override
							public void onClickNegativeButton(
								ListDialogFragment fragment,
								DialogInterface dialogInterface,
								int i
							) {
							}
						}
					);
				}
			}
		);

		mLayoutFilterRent.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Unset bounds (0) are passed as null so the dialog fields start empty instead
					// of showing 0.
					final TwoFieldsInputDialogFragment frag = TwoFieldsInputDialogFragment.getInstance(
						rent_floor == 0 ? null : String.valueOf(rent_floor),
						rent_ceiling == 0 ? null : String.valueOf(rent_ceiling),
						Util.getString(R.string.filter_rent_floor),
						Util.getString(R.string.filter_rent_ceiling),
						InputType.TYPE_NUMBER_FLAG_DECIMAL,
						InputType.TYPE_NUMBER_FLAG_DECIMAL,
						Util.getString(R.string.msg_confirm),
						Util.getString(R.string.msg_clear),
						new TwoFieldsInputDialogFragment.TwoFieldsInputDialogFragmentCallback() {
							@Override
							public void onClickPositiveButton(String text1, String text2) {
								// The second field is the ceiling and the first the floor; each is
								// parsed as a float and truncated, so "1500.9" becomes 1500, and
								// text that fails to parse becomes 0.
								try { rent_ceiling = (int) Float.parseFloat(text2); } catch (Exception e) { Log.e(TAG, e.getMessage()); rent_ceiling = 0; }
								try { rent_floor = (int) Float.parseFloat(text1); } catch (Exception e) { Log.e(TAG, e.getMessage()); rent_floor = 0; }

								// Negative entries are clamped to 0, which also counts as unset.
								if (rent_floor < 0) rent_floor = 0;
								if (rent_ceiling < 0) rent_ceiling = 0;

								updateDataWithPagination(1);
							}

							@Override
							public void onClickNegativeButton() {
								rent_ceiling = 0;
								rent_floor = 0;
								updateDataWithPagination(1);
							}
						}
					);

					// Shown through the handler, and only while the activity is present and not
					// finishing.
					mHandler.post(
						new Runnable() {
							@Override
							public void run() {
								Activity activity = getActivity();
								if (activity != null && !activity.isFinishing()) {
									frag.show(activity.getFragmentManager(), "rent");
								}
							}
						}
					);
				}
			}
		);

		mLayoutFilterMore.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the tag panel and reveals the search button; the tag listeners
						// then only change fields, and nothing reloads until search is pressed.
						mLayoutActionBarContent.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
						mScrollMoreTag.setVisibility(View.VISIBLE);
					}
				}
		);

		mLayoutFilterSorting.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The current sorting's index preselects the row; the labels and values lists
					// are read in the same order.
					onHandleSelection(
						null, Constant.getFilterSortings(),
						Constant.getFilterSortingValues().indexOf(sorting),
						new ListDialogFragment.ListDialogFragmentCallback() {
							@Override
							public void onClickPositiveButton(
								ListDialogFragment fragment,
								DialogInterface dialog,
								boolean[] selectedItems,
								int selection
							) {
								// The chosen row index maps straight back into the values list.
								sorting = Constant.getFilterSortingValues().get(selection);
								updateDataWithPagination(1);
							}

							@Override
							public void onClickNegativeButton(
								ListDialogFragment fragment,
								DialogInterface dialogInterface,
								int i
							) {
							}
						}
					);
				}
			}
		);
	}

	@Override
	public void configUI() {
		super.configUI();

		// Row callbacks shared by every factory built later, since updateData makes a new factory
		// from this same callback on each response.
		mFactoryCallback = new LeaseholdRowViewFactory.LeaseholdRowViewFactoryCallback() {
			@Override
			public void onClick(Leasehold leasehold) {
				// The detail fragment is put into the session vault under VAULT_FRAGMENT before
				// GeneralFragmentActivity is started.
				HouseDetailFragment frag = HouseDetailFragment.getInstance(leasehold.house);
				SessionManager.sharedInstance().putIn(SessionManager.VAULT_FRAGMENT, frag);
				Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					Util.moveToActivity(activity, new Intent(activity, GeneralFragmentActivity.class));
				}
			}

			@Override
			public void onLoadLastView(Leasehold leasehold) {
				// Asks for the next page only when none is in flight or just loaded and the end
				// has not been reached; updateData repeats the same test.
				if (mPageNo > mLoadingPage && (mEndPage == -1 || mPageNo < mEndPage)) {
					updateDataWithPagination(mPageNo + 1);
				}
			}
		};
		mFactory = new LeaseholdRowViewFactory(mLeaseholds, mFactoryCallback);
		mAdapter = new RowViewFactoryListAdapter(mFactory);
		mListView.setAdapter(mAdapter);

		// Tag
		mScrollMoreTag = getView().findViewById(R.id.scroll_more_tag);
		mLayoutMoreTag = (ViewGroup) getView().findViewById(R.id.layout_more_tag);

		// The tag group is fetched every time the UI is configured; with no body or data, or on
		// failure, the panel stays empty.
		GeneralService service = ServiceManager.sharedInstance().getServiceHandler().create(GeneralService.class);
		Call<ResponseWrapper<TagGroup>> call = service.getTagGroup();
		call.enqueue(
			new ResponseHandler<ResponseWrapper<TagGroup>>() {
				@Override
				public void onResponseParsed(Call<ResponseWrapper<TagGroup>> call, Response<ResponseWrapper<TagGroup>> response) {
					if (response.body() != null && response.body().data != null) {
						TagGroup tagGroup = response.body().data;
						// Stored in the session vault before the panel is built; the loops below
						// read their tag lists through Util.getTagGroup().
						SessionManager.sharedInstance().putIn(SessionManager.VAULT_TAG_GROUP, tagGroup);

						// Type
						mHandler.post(
							new Runnable() {
								@Override
								public void run() {
									LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View viewTagGroup = inflater.inflate(R.layout.row_tag_group, mLayoutActionBar, false);
									ViewGroup layoutFlow = (ViewGroup) viewTagGroup.findViewById(R.id.layout_flow);
									((TextView) viewTagGroup.findViewById(R.id.txt_name)).setText("租戶類型");

									// Single select: the previously chosen view is found by its
									// String tag and reset, then the tapped view is selected, or
									// the filter is cleared if it was already chosen.
									View.OnClickListener typeClickListener = new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											String tag = (String) view.getTag();
											if (mType != null) {
												TextView currentTag = (TextView) mLayoutMoreTag.findViewWithTag(mType);
												if (currentTag != null) {
													currentTag.setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.main_text_color));
													currentTag.setBackgroundResource(R.drawable.tag_border);
												}
											}

											// Tapping the chosen type again clears it; its look
											// was already reset just above, because it is the same
											// view.
											if (mType != null && mType.equals(tag)) {
												mType = null;
											} else {
												((TextView) view).setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
												view.setBackgroundResource(R.drawable.tag_border_selected);
												mType = tag;
											}
										}
									};

									// Each type view carries its type code as its tag, which the
									// listener uses to find the selected view again.
									for (String type: Constant.getHouseTypes()) {
										View viewTag = inflater.inflate(R.layout.view_tag, layoutFlow, false);
										TextView txtTag = (TextView) viewTag.findViewById(R.id.txt_tag);
										txtTag.setText(Constant.getHouseType(type));
										txtTag.setTag(type);

										// Restores the selection look for a type preset through
										// getInstance.
										if (mType != null && mType.equals(type)) {
											txtTag.setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
											txtTag.setBackgroundResource(R.drawable.tag_border_selected);
										}

										txtTag.setOnClickListener(typeClickListener);
										layoutFlow.addView(viewTag, new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
									}

									mLayoutMoreTag.addView(viewTagGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

									// Direction
									viewTagGroup = inflater.inflate(R.layout.row_tag_group, mLayoutActionBar, false);
									layoutFlow = (ViewGroup) viewTagGroup.findViewById(R.id.layout_flow);
									((TextView) viewTagGroup.findViewById(R.id.txt_name)).setText("朝向");

									// Same single-select toggle as the type group, but keyed by
									// the Integer direction id.
									View.OnClickListener directionClickListener = new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											Integer tag = (Integer) view.getTag();
											if (face_direction_id != -1) {
												TextView currentTag = (TextView) mLayoutMoreTag.findViewWithTag(face_direction_id);
												if (currentTag != null) {
													currentTag.setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.main_text_color));
													currentTag.setBackgroundResource(R.drawable.tag_border);
												}
											}

											// The Integer tag is unboxed for the compare, so ids
											// match by value.
											if (face_direction_id == tag) {
												view.setBackgroundResource(R.drawable.tag_border);
												face_direction_id = -1;
											} else {
												((TextView) view).setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
												view.setBackgroundResource(R.drawable.tag_border_selected);
												face_direction_id = tag;
											}
										}
									};

									// Direction views carry their Integer id as tag, the same key
									// the listener searches by.
									for (Tag tag: Util.getTagGroup().face_direction) {
										View viewTag = inflater.inflate(R.layout.view_tag, layoutFlow, false);
										TextView txtTag = (TextView) viewTag.findViewById(R.id.txt_tag);
										txtTag.setText(tag.name);
										txtTag.setTag(tag.id);

										if (face_direction_id == tag.id) {
											txtTag.setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
											txtTag.setBackgroundResource(R.drawable.tag_border_selected);
										}

										txtTag.setOnClickListener(directionClickListener);
										layoutFlow.addView(viewTag, new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
									}

									mLayoutMoreTag.addView(viewTagGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

									// City
									viewTagGroup = inflater.inflate(R.layout.row_tag_group, mLayoutActionBar, false);
									layoutFlow = (ViewGroup) viewTagGroup.findViewById(R.id.layout_flow);
									((TextView) viewTagGroup.findViewById(R.id.txt_name)).setText("地區");

									// Same single-select toggle as the other groups, keyed by the
									// Integer city id.
									View.OnClickListener cityClickListener = new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											Integer tag = (Integer) view.getTag();
											if (city_id != -1) {
												// Looked up among the city tags alone: a direction tag may carry the same id.
												TextView currentTag = (TextView) ((View) view.getParent()).findViewWithTag(city_id);
												if (currentTag != null) {
													currentTag.setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.main_text_color));
													currentTag.setBackgroundResource(R.drawable.tag_border);
												}
											}

											if (city_id == tag) {
												city_id = -1;
											} else {
												((TextView) view).setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
												view.setBackgroundResource(R.drawable.tag_border_selected);
												city_id = tag;
											}
										}
									};

									// City views carry the Integer city id and highlight any city
									// preset through getInstance.
									for (Tag tag: Util.getTagGroup().city_hk) {
										View viewTag = inflater.inflate(R.layout.view_tag, layoutFlow, false);
										TextView txtTag = (TextView) viewTag.findViewById(R.id.txt_tag);
										txtTag.setText(tag.name);
										txtTag.setTag(tag.id);

										if (city_id == tag.id) {
											txtTag.setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
											txtTag.setBackgroundResource(R.drawable.tag_border_selected);
										}

										txtTag.setOnClickListener(cityClickListener);
										layoutFlow.addView(viewTag, new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
									}

									mLayoutMoreTag.addView(viewTagGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

									// Room
									viewTagGroup = inflater.inflate(R.layout.row_tag_group, mLayoutActionBar, false);
									layoutFlow = (ViewGroup) viewTagGroup.findViewById(R.id.layout_flow);
									((TextView) viewTagGroup.findViewById(R.id.txt_name)).setText("房間");

									// Room views carry String tags such as "room_3"; the listener
									// strips the prefix, so "room_3" gives 3.
									View.OnClickListener roomClickListener = new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											Integer tag = Integer.parseInt(((String) view.getTag()).replace("room_", ""));
											if (n_room != -1) {
												// A String tag never equals an Integer tag under
												// findViewWithTag's equals test, so this search
												// cannot hit a direction, city or institution view
												// that has the same number.
												TextView currentTag = (TextView) mLayoutMoreTag.findViewWithTag("room_" + String.valueOf(n_room));
												if (currentTag != null) {
													currentTag.setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.main_text_color));
													currentTag.setBackgroundResource(R.drawable.tag_border);
												}
											}

											if (n_room == tag) {
												view.setBackgroundResource(R.drawable.tag_border);
												n_room = -1;
											} else {
												((TextView) view).setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
												view.setBackgroundResource(R.drawable.tag_border_selected);
												n_room = tag;
											}
										}
									};

									List<String> rooms = new ArrayList<String>();
									rooms.add("一室");
									rooms.add("二室");
									rooms.add("三室");
									rooms.add("四室");
									// Builds four room tags; i + 1 turns the zero-based index into
									// the room counts 1 to 4.
									for (int i = 0; i < 4; ++i) {
										View viewTag = inflater.inflate(R.layout.view_tag, layoutFlow, false);
										TextView txtTag = (TextView) viewTag.findViewById(R.id.txt_tag);
										txtTag.setText(rooms.get(i));
										txtTag.setTag("room_" + String.valueOf(i+1));

										if (n_room == i+1) {
											txtTag.setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
											txtTag.setBackgroundResource(R.drawable.tag_border_selected);
										}

										txtTag.setOnClickListener(roomClickListener);
										layoutFlow.addView(viewTag, new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
									}

									mLayoutMoreTag.addView(viewTagGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

									// Institution
									viewTagGroup = inflater.inflate(R.layout.row_tag_group, mLayoutActionBar, false);
									layoutFlow = (ViewGroup) viewTagGroup.findViewById(R.id.layout_flow);
									((TextView) viewTagGroup.findViewById(R.id.txt_name)).setText(Util.getString(R.string.filter_institution_nearby));

									// Multi-select: each tap adds the id if it is absent or
									// removes it if present, restyling only the tapped view.
									View.OnClickListener institutionClickListener = new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											Integer tag = (Integer) view.getTag();
											if (institution_nearby_id.indexOf(tag) != -1) {
												view.setBackgroundResource(R.drawable.tag_border);
												((TextView) view).setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.main_text_color));
												// indexOf returns an int, so this calls the list's
												// remove-by-position, dropping the single matching
												// entry.
												institution_nearby_id.remove(institution_nearby_id.indexOf(tag));
											} else {
												((TextView) view).setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
												view.setBackgroundResource(R.drawable.tag_border_selected);
												institution_nearby_id.add(tag);
											}
										}
									};

									for (Tag tag: Util.getTagGroup().institution) {
										View viewTag = inflater.inflate(R.layout.view_tag, layoutFlow, false);
										TextView txtTag = (TextView) viewTag.findViewById(R.id.txt_tag);
										txtTag.setText(tag.name);
										txtTag.setTag(tag.id);

										// Highlights institutions preset through getInstance.
										if (institution_nearby_id.contains(tag.id)) {
											txtTag.setTextColor(Util.getColor(MyApplication.getAppContext(), R.color.white));
											txtTag.setBackgroundResource(R.drawable.tag_border_selected);
										}

										txtTag.setOnClickListener(institutionClickListener);
										layoutFlow.addView(viewTag, new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));
									}

									mLayoutMoreTag.addView(viewTagGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								}
							}
						);
					}
				}

				@Override
				public void onFailure(Call<ResponseWrapper<TagGroup>> call, Throwable t) {
				}
			}
		);

		// Runs before the tag group response arrives, so the panel opens first and its rows appear
		// once they are built.
		if (mIsShowMore) {
			mLayoutFilterMore.performClick();
		}
	}

	@Override
	protected void updateUIRunnable() {
		super.updateUIRunnable();

		// The factory is replaced on each response, so the adapter must be given the current one
		// before it is notified.
		mAdapter.setFactory(mFactory);
		mAdapter.notifyDataSetChanged();

		// District 0 shows the "all" label; any other id shows that tag's name from district_hk.
		String district = district_id == 0 ? Util.getString(R.string.filter_district_all) : Util.getTagById(Util.getTagGroup().district_hk, district_id).name;
		mTxtFilterDistrict.setText(district);

		int sortingIndex = Constant.getFilterSortingValues().indexOf(sorting);
		// Index 0 (the default sorting) and -1 (a value not in the list) both show the generic
		// sorting label.
		String sortingString =
			sortingIndex == 0 || sortingIndex == -1
			? Util.getString(R.string.filter_sorting)
			: Constant.getFilterSortings().get(sortingIndex)
		;
		mTxtFilterSorting.setText(sortingString);

		// With either bound set, both numbers go into the range format, so a ceiling alone shows
		// as 0 and the ceiling.
		if (rent_floor == 0 && rent_ceiling == 0)
			mTxtFilterRent.setText(Util.getString(R.string.filter_rent));
		else
			mTxtFilterRent.setText(String.format(Util.getString(R.string.filter_rent_range_format), rent_floor, rent_ceiling));

		// Counts active "more" filters, one for each single-select group plus one per institution;
		// with a type, a city and two institutions set, the label is the filter_more string
		// followed by "(4)".
		int moreCount = 0;
		if (mType != null) moreCount++;
		if (face_direction_id != -1) moreCount++;
		if (city_id != -1) moreCount++;
		moreCount += institution_nearby_id.size();
		if (n_room != -1) moreCount++;
		mTxtFilterMore.setText(Util.getString(R.string.filter_more) + (moreCount > 0 ? "(" + String.valueOf(moreCount) + ")" : ""));
	}

	/**
	 * Page 1 starts a new search: the in-flight and end guards are cleared and the list is
	 * scrolled to the top.
	 */
	public void updateDataWithPagination(int pageNo) {
		mPageNo = pageNo;
		if (mPageNo == 1) {
			mLoadingPage = -1;
			mEndPage = -1;

			mHandler.post(
				new Runnable() {
					@Override
					public void run() {
						mListView.setSelection(0);
					}
				}
			);
		}
		updateData();
	}

	@Override
	public void updateData() {
		// Captured so the callbacks act on the page this call requested, even if mPageNo changes
		// meanwhile.
		final int page = mPageNo;
		// Example: with mLoadingPage at 2 and mEndPage at 4, page 3 is requested, page 2 is
		// skipped as still loading, and page 4 is skipped as past the end.
		if (page > mLoadingPage && (mEndPage == -1 || page < mEndPage)) {
			mLoadingPage = page;

			// Joins the institution ids, so [3, 7, 12] becomes "3,7,12"; an empty list sends null.
			String institutionsCSV = "";
			for (int i = 0; i < institution_nearby_id.size(); ++i) {
				institutionsCSV += String.valueOf(institution_nearby_id.get(i));
				if (i < institution_nearby_id.size() - 1)
					institutionsCSV += ",";
			}

			GeneralService service = ServiceManager.sharedInstance().getServiceHandler().create(GeneralService.class);
			// Unset filters are sent as null; the rent bounds are sent as they are, with 0 for a
			// bound that is unset.
			Call<ResponseListWrapper<Leasehold>> call = service.getSearch(
				mType,
				face_direction_id == -1 ? null : face_direction_id,
				city_id == -1 ? null : city_id,
				district_id == 0 ? null : district_id,
				institutionsCSV.length() == 0 ? null : institutionsCSV,
				n_room == -1 ? null : n_room,
				rent_floor == 0 && rent_ceiling == 0 ? 0 : rent_ceiling,
				rent_floor == 0 && rent_ceiling == 0 ? 0 : rent_floor,
				sorting,
				(title == null || title.length() == 0) ? null : title,
				page
			);
			call.enqueue(
				new ResponseHandler<ResponseListWrapper<Leasehold>>() {
					@Override
					public void onResponseParsed(Call<ResponseListWrapper<Leasehold>> call, Response<ResponseListWrapper<Leasehold>> response) {
						// Hides the loading screen on every response, whether or not it had data.
						showLoadingScreen(false, null, null);
						if (response.body() != null && response.body().data != null) {
							// Construct data
							final List<Leasehold> leaseholds = new ArrayList<Leasehold>(response.body().data);
							// An empty page marks the end, so later pages are never requested.
							if (leaseholds.size() == 0) {
								mEndPage = page;
							}
							// Page 1 replaces the list with the new rows; later pages are appended
							// to it.
							if (page == 1) {
								mLeaseholds = leaseholds;
							} else {
								mLeaseholds.addAll(leaseholds);
							}

							// Recreate data factory
							mFactory = new LeaseholdRowViewFactory(mLeaseholds, mFactoryCallback);
							updateUI();
							// Until this runs, mLoadingPage still equals page, so onLoadLastView,
							// which needs mPageNo to be greater, requests nothing; after one
							// second the next page can be asked for.
							mHandler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										mLoadingPage = -1;
									}
								},
								1000
							);
						} else
							onFailure(call, null);
					}

					@Override
					public void onFailure(Call<ResponseListWrapper<Leasehold>> call, Throwable t) {
						showLoadingScreen(false, null, null);
						// The page was not loaded, so the guard is cleared and paging steps back
						// to the page before it: reaching the last row asks for this page again.
						mLoadingPage = -1;
						mPageNo = Math.max(1, page - 1);
					}
				}
			);
		}
	}

	/**
	 * Opens the "more" panel from outside; it needs configLayoutActionBar to have run first so the
	 * button exists.
	 */
	public void showMoreOptions() {
		mLayoutFilterMore.performClick();
	}

}
