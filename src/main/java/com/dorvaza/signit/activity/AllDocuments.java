/*
 * Shows the image files saved in a hidden folder on external storage as a large preview above a
 * horizontal strip of thumbnails, and lets the user step through them, zoom, share or delete. A
 * worker thread lists and sorts the files, builds listAllDocs, then messages a main-thread handler
 * that runs ShowGUI to inflate one row per document. listAllDocs index, gallery child index and
 * each row's view tags must stay equal, because every listener maps a view back to its document
 * through them. currentPosition, scrollWidth and the checked and visible flags on each
 * MySignaturePojo are shared by the click, long-click, checkbox, gesture, share and delete paths.
 * A long press enters selection mode, and share and delete then act on the checked documents, or
 * on the sole document when only one exists.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.MyApplication;
import com.dorvaza.signit.pojo.MySignaturePojo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AllDocuments extends Activity implements View.OnClickListener {
	private ImageButton btnHome, btnDelete, btnShare, btnLeft, btnRight,
			btnProgress;
	private LinearLayout galleryDocs;
	private TextView txtNoRecords, txtLoading;
	private File path;
	/**
	 * Shared decode settings: RGB_565 uses 2 bytes per pixel, and inSampleSize 2 halves each side,
	 * so a 2000x1000 file decodes to 1000x500.
	 */
	BitmapFactory.Options options;
	private RelativeLayout relativeDocument;
	private HorizontalScrollView scrollGallery;
	/**
	 * Thumbnail edge in pixels, set by CalculateHeightWidth before ShowGUI scales the thumbnails.
	 */
	int size;
	/**
	 * Index into listAllDocs of the document in the large preview; it is also the gallery child
	 * that gets the hover background.
	 */
	private int currentPosition;
	/**
	 * Filled by the worker thread, then read and rebuilt only on the main thread after the handler
	 * message.
	 */
	private List<MySignaturePojo> listAllDocs = new ArrayList<MySignaturePojo>();
	private ImageView imgDocument;
	/**
	 * Name passed in the "DocumentName" extra; ShowGUI treats the empty string as "open the newest
	 * document".
	 */
	private String currentDocumentName = "";
	/**
	 * Set once the share chooser is launched, so onResume can leave selection mode when the user
	 * returns.
	 */
	private Boolean isFromShare = false;
	private Animation mAnimation;
	private Boolean isDestroy = true;
	/**
	 * gd handles touches on the preview container and gdImgDoc handles touches on the preview
	 * image itself, which also reacts to taps.
	 */
	private GestureDetector gd, gdImgDoc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.view_all_docs);

		// Views are looked up here first, because AddListeners registers on those fields and would
		// fail on unset buttons.
		InitialiseVariables();
		AddListeners();
	}

	/**
	 * Sends the screen hit, finds views, prepares decoding, then either starts the background load
	 * or shows the no-records text when the folder is missing, empty or unreadable.
	 */
	private void InitialiseVariables() {

		// Raw hit parameters: "&t" is the hit type and "&cd" the screen name.
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd",
				getResources().getString(R.string.SignDocumentListScreen));

		MyApplication.getGaTracker().send(hitParameters);

		btnHome = (ImageButton) findViewById(R.id.btnHome);
		btnDelete = (ImageButton) findViewById(R.id.btnDelete);
		btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnLeft = (ImageButton) findViewById(R.id.btnLeft);
		btnRight = (ImageButton) findViewById(R.id.btnRight);
		imgDocument = (ImageView) findViewById(R.id.imgDocument);
		galleryDocs = (LinearLayout) findViewById(R.id.galleryDocs);
		txtNoRecords = (TextView) findViewById(R.id.txtNoRecords);
		txtLoading = (TextView) findViewById(R.id.txtLoading);
		relativeDocument = (RelativeLayout) findViewById(R.id.relativeDocument);
		scrollGallery = (HorizontalScrollView) findViewById(R.id.relativeGallery);
		btnProgress = (ImageButton) findViewById(R.id.btnGalleryProgress);
		mAnimation = AnimationUtils
				.loadAnimation(this, R.anim.rotate_refresh);
		mAnimation.setRepeatCount(Animation.INFINITE);
		gd = new GestureDetector(this, sogl);
		gdImgDoc = new GestureDetector(this, imgSogl);

		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 2;
		// Starts as the screen width and is later treated as the right edge of the gallery page
		// now in view; the gesture methods move it one strip width at a time.
		scrollWidth = getResources().getDisplayMetrics().widthPixels;
		try {
			path = new File(Environment.getExternalStorageDirectory()
					.toString() + "/.com.dorvaza.signit/SignIt");
			if (path.exists()) {

				// listFiles returns null when the path cannot be listed; the resulting exception
				// lands in the catch below, which shows the no-records text.
				final File[] list = path.listFiles();
				if (list.length > 0) {
					// Delete and share stay disabled from here until HideProgress runs at the end
					// of ShowGUI.
					ShowProgress();
					galleryDocs.removeAllViews();
					ShowHide(View.GONE);
					// The load runs off the main thread, and its only hand-off back is
					// handler.sendEmptyMessage, so views are touched only after it finishes.
					Thread t = new Thread(new Runnable() {

						public void run() {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// newest documents first
							Arrays.sort(list, new Comparator<File>() {
								public int compare(final File f1, final File f2) {
									return Long.valueOf(f2.lastModified())
											.compareTo(f1.lastModified());
								}
							});

							// Matching is case-insensitive. If several files match, the last index
							// wins, and if none match, currentPosition keeps its previous value, 0
							// on first load.
							currentDocumentName = getIntent().getStringExtra(
									"DocumentName");
							// The size must be known before ShowGUI runs, because it scales every
							// thumbnail to size by size.
							CalculateHeightWidth();
							for (int i = 0; i < list.length; i++) {
								if (list[i].getName().equalsIgnoreCase(
										currentDocumentName)) {
									currentPosition = i;
								}
								MySignaturePojo pojo = new MySignaturePojo();
								pojo.setPath(list[i].getAbsolutePath());
								listAllDocs.add(pojo);
							}

							handler.sendEmptyMessage(0);

						}

					});
					t.start();
				} else {
					txtNoRecords.setVisibility(View.VISIBLE);
					ShowHide(View.GONE);
				}
			} else {
				txtNoRecords.setVisibility(View.VISIBLE);
				ShowHide(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			txtNoRecords.setVisibility(View.VISIBLE);
			ShowHide(View.GONE);
		}
	}

	/**
	 * Walks every row and assumes child 0 of each row is the thumbnail, so it depends on the row
	 * layout and on child index matching list index.
	 */
	private void SetHoverImage(int position) {
		for (int i = 0; i < listAllDocs.size(); i++) {
			RelativeLayout layout = (RelativeLayout) galleryDocs
					.getChildAt(i);
			if (i == position) {
				layout.getChildAt(0).setBackgroundResource(
						R.drawable.image_hover);
			} else {
				layout.getChildAt(0).setBackgroundResource(R.drawable.image);
			}
		}
	}


	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so ShowGUI runs there whatever thread sends the message.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ShowGUI();
		}
	};

	protected Handler handlerTimer = new Handler();

	/**
	 * Rebuilds the whole strip from listAllDocs. This runs after loading and again after a delete,
	 * so tags are renumbered from 0 each time.
	 */
	protected void ShowGUI() {
		galleryDocs.removeAllViews();
		for (int i = 0; i < listAllDocs.size(); i++) {
			if (i == currentPosition) {
				imgDocument.setImageBitmap(null);
				imgDocument.setImageBitmap(BitmapFactory.decodeFile(
						listAllDocs.get(i).getPath(), options));
			}

			View gallery_row = getLayoutInflater().inflate(
					R.layout.row_gallery, galleryDocs, false);

			ImageView imgGallery = (ImageView) gallery_row
					.findViewById(R.id.imgGallery);
			CheckBox chkImage = (CheckBox) gallery_row
					.findViewById(R.id.chkImage);
			// Only rows after the first get a 20 px left margin, so three rows get margins 0, 20
			// and 20.
			if (i != 0) {

				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imgGallery
						.getLayoutParams();
				lp.setMargins(20, 0, 0, 0);
				imgGallery.setLayoutParams(lp);

			}
			// Both tags hold the row index, which the listeners parse back with Integer.parseInt
			// to reach the matching list entry.
			imgGallery.setTag(i);
			chkImage.setTag(i);
			// Checkboxes stay hidden until a long press turns on selection mode.
			chkImage.setVisibility(View.GONE);
			if (currentPosition == i) {
				imgGallery.setBackgroundResource(R.drawable.image_hover);
			} else {
				imgGallery.setBackgroundResource(R.drawable.image);
			}
			// Every thumbnail is forced square, ignoring aspect ratio, so on an 800 px wide
			// display each becomes 150x150.
			imgGallery.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory
					.decodeFile(listAllDocs.get(i).getPath(), options),
					size, size, true));

			// In selection mode, where the visible flag is set, a tap also toggles the item's
			// check. The preview then moves to the tapped document.
			imgGallery.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					System.out.println("on click");
					int position = Integer.parseInt(String.valueOf(v.getTag()));
					SetHoverImage(position);
					if (listAllDocs.get(position).isVisible()) {
						RelativeLayout layout = (RelativeLayout) galleryDocs
								.getChildAt(position);
						// Child 1 of each row is the checkbox. Calling setChecked here also fires
						// the checkbox listener below.
						CheckBox chk = (CheckBox) layout.getChildAt(1);
						if (!listAllDocs.get(position).isChecked()) {
							listAllDocs.get(position).setChecked(true);
							chk.setChecked(true);
						} else {
							listAllDocs.get(position).setChecked(false);
							chk.setChecked(false);
						}
					}
					try {
						// Both arrows are shown first and the chain below hides one only at an
						// edge, so a middle item such as 2 of 5 keeps both.
						btnLeft.setVisibility(View.VISIBLE);
						btnRight.setVisibility(View.VISIBLE);
						currentPosition = position;
						imgDocument.setImageBitmap(null);
						imgDocument.setImageBitmap(BitmapFactory.decodeFile(
								listAllDocs.get(position).getPath(), options));

						if (listAllDocs.size() == 0) {
							ShowHide(View.GONE);
							txtNoRecords.setVisibility(View.VISIBLE);
						} else if (listAllDocs.size() == 1) {
							ShowHide(View.VISIBLE);
							txtNoRecords.setVisibility(View.GONE);
							btnLeft.setVisibility(View.INVISIBLE);
							btnRight.setVisibility(View.INVISIBLE);
						} else if (currentPosition == 0) {
							ShowHide(View.VISIBLE);
							txtNoRecords.setVisibility(View.GONE);
							btnLeft.setVisibility(View.INVISIBLE);
							btnRight.setVisibility(View.VISIBLE);
						} else if (currentPosition == listAllDocs.size() - 1) {
							ShowHide(View.VISIBLE);
							txtNoRecords.setVisibility(View.GONE);
							btnLeft.setVisibility(View.VISIBLE);
							btnRight.setVisibility(View.INVISIBLE);
						}

					} catch (Exception e) {
						e.printStackTrace();

					}
				}
			});

			// Enters selection mode: every checkbox appears, only the pressed item is checked, and
			// that item becomes the current document.
			imgGallery
					.setOnLongClickListener(new View.OnLongClickListener() {

						public boolean onLongClick(View v) {
							int position = Integer.parseInt(String.valueOf(v
									.getTag()));
							System.out.println("on long click");
							// The pressed item counts as checked first, so the checkbox listener,
							// told of each box cleared below, never finds the selection empty.
							listAllDocs.get(position).setChecked(true);
							for (int i = 0; i < listAllDocs.size(); i++) {
								RelativeLayout layout = (RelativeLayout) galleryDocs
										.getChildAt(i);
								CheckBox chk = (CheckBox) layout.getChildAt(1);
								chk.setVisibility(View.VISIBLE);
								// Clearing a box fires the checkbox listener, which sets that
								// item's visible flag to false. The next two lines therefore set
								// the flags again, so every item ends visible.
								chk.setChecked(i == position);
								listAllDocs.get(i).setChecked(i == position);
								listAllDocs.get(i).setVisible(true);
								if (i == position) {
									listAllDocs.get(i).setChecked(true);
									chk.setChecked(true);
									SetHoverImage(position);
									try {
										btnLeft.setVisibility(View.VISIBLE);
										btnRight.setVisibility(View.VISIBLE);
										currentPosition = position;
										imgDocument.setImageBitmap(null);
										imgDocument
												.setImageBitmap(BitmapFactory
														.decodeFile(listAllDocs
																.get(position)
																.getPath(),
																options));

										if (listAllDocs.size() == 0) {
											ShowHide(View.GONE);
											txtNoRecords
													.setVisibility(View.VISIBLE);
										} else if (listAllDocs.size() == 1) {
											ShowHide(View.VISIBLE);
											txtNoRecords
													.setVisibility(View.GONE);
											btnLeft.setVisibility(View.INVISIBLE);
											btnRight.setVisibility(View.INVISIBLE);
										} else if (currentPosition == 0) {
											ShowHide(View.VISIBLE);
											txtNoRecords
													.setVisibility(View.GONE);
											btnLeft.setVisibility(View.INVISIBLE);
											btnRight.setVisibility(View.VISIBLE);
										} else if (currentPosition == listAllDocs
												.size() - 1) {
											ShowHide(View.VISIBLE);
											txtNoRecords
													.setVisibility(View.GONE);
											btnLeft.setVisibility(View.VISIBLE);
											btnRight.setVisibility(View.INVISIBLE);
										}
									} catch (Exception e) {
										e.printStackTrace();

									}
								}
							}

							// Returning true consumes the long press, so the click listener does
							// not also toggle the item.
							return true;
						}
					});

			// Keeps the item's flags in step with its box. When the last checked box is cleared,
			// the scan finds nothing checked and RefreshGUI leaves selection mode. With two items
			// checked, clearing one keeps the mode.
			chkImage
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							System.out.println("onCheckedChanged");

							int position = Integer.parseInt(String
									.valueOf(buttonView.getTag()));
							Boolean isAnyChecked = false;
							if (!isChecked) {
								listAllDocs.get(position).setChecked(false);
								listAllDocs.get(position).setVisible(false);
								for (int i = 0; i < listAllDocs.size(); i++) {
									if (listAllDocs.get(i).isChecked()) {
										isAnyChecked = true;
										break;
									}
								}
								if (!isAnyChecked) {
									RefreshGUI();
								}
							} else {
								listAllDocs.get(position).setChecked(true);
								listAllDocs.get(position).setVisible(true);
							}

						}
					});
			// Appending in loop order keeps child index equal to list index and tag.
			galleryDocs.addView(gallery_row);
		}
		// The size and position checks that follow run after this branch and decide the final
		// visibility for an empty list, a single item, and the first or last position; a named
		// document in the middle keeps the preview shown here.
		if (currentDocumentName.equalsIgnoreCase("")
				&& listAllDocs.size() > 0) {
			txtNoRecords.setVisibility(View.GONE);
			ShowHide(View.VISIBLE);
			currentPosition = 0;
			imgDocument.setImageBitmap(null);
			// This decode passes no options, so the first document is loaded at full resolution
			// rather than halved.
			imgDocument.setImageBitmap(BitmapFactory.decodeFile(listAllDocs
					.get(0).getPath()));
			SetHoverImage(0);
		}else{
			txtNoRecords.setVisibility(View.GONE);
			ShowHide(View.VISIBLE);
		}
		// These branches only hide arrows; because ShowHide sets both arrows visible, each arrow
		// change has to come after the ShowHide call.
		if (listAllDocs.size() == 0) {
			ShowHide(View.GONE);
			txtNoRecords.setVisibility(View.VISIBLE);
		} else if (listAllDocs.size() == 1) {
			ShowHide(View.VISIBLE);
			txtNoRecords.setVisibility(View.GONE);
			btnLeft.setVisibility(View.INVISIBLE);
			btnRight.setVisibility(View.INVISIBLE);
		} else if (currentPosition == 0) {
			ShowHide(View.VISIBLE);
			txtNoRecords.setVisibility(View.GONE);
			btnLeft.setVisibility(View.INVISIBLE);
			btnRight.setVisibility(View.VISIBLE);
		} else if (currentPosition == listAllDocs.size() - 1) {
			ShowHide(View.VISIBLE);
			txtNoRecords.setVisibility(View.GONE);
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.INVISIBLE);
		}
		// HideProgress runs now and again 3 seconds later. Each call sets the delete and share
		// backgrounds from the list size at that moment.
		handlerTimer.postDelayed(new Runnable() {

			public void run() {
				HideProgress();

			}
		}, 3000);
		HideProgress();
	}

	/**
	 * Leaves selection mode by hiding every checkbox and clearing both flags. Each box that
	 * changes from checked to unchecked fires the checkbox listener.
	 */
	protected void RefreshGUI() {
		for (int i = 0; i < listAllDocs.size(); i++) {
			RelativeLayout layout = (RelativeLayout) galleryDocs
					.getChildAt(i);
			CheckBox chk = (CheckBox) layout.getChildAt(1);
			chk.setVisibility(View.GONE);
			chk.setChecked(false);
			listAllDocs.get(i).setChecked(false);
			listAllDocs.get(i).setVisible(false);
		}
	}

	/**
	 * Renumbers the thumbnail and checkbox tags of each row to its current child index.
	 */
	private void SetTag() {
		for (int i = 0; i < listAllDocs.size(); i++) {
			RelativeLayout layout = (RelativeLayout) galleryDocs
					.getChildAt(i);
			layout.getChildAt(0).setTag(i);
			layout.getChildAt(1).setTag(i);
		}
	}

	/**
	 * Chooses the thumbnail edge from the display width in pixels: 1080 gives 204, 900 gives 150,
	 * and anything under 600 gives 90.
	 */
	private void CalculateHeightWidth() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display.getWidth() >= 1200) {
			size = 225;
		} else if (display.getWidth() >= 1080) {
			size = 204;
		} else if (display.getWidth() >= 800) {
			size = 150;
		} else if (display.getWidth() >= 720) {
			size = 136;
		} else if (display.getWidth() >= 600) {
			size = 113;
		} else if (display.getWidth() >= 480) {
			size = 90;
		} else {
			size = 90;
		}

	}

	/**
	 * Both touch listeners return true, so every touch on the preview and its container goes only
	 * to the gesture detectors.
	 */
	private void AddListeners() {
		btnHome.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		relativeDocument.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gd.onTouchEvent(event);
				return true;
			}
		});

		imgDocument.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gdImgDoc.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * A fling counts only when vertical drift is at most 250 px, horizontal travel exceeds 120 px
	 * and speed exceeds 100 px/s. A finger moving left, for example from x 500 to x 300, advances
	 * to the next document.
	 */
	GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe

				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					RightGesture();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					LeftGesture();
				} else {
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			return true;
		}
	};

	/**
	 * Handles the same flings as sogl, and a confirmed single tap opens ZoomImage with the current
	 * document's path.
	 */
	GestureDetector.SimpleOnGestureListener imgSogl = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe

				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					RightGesture();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					LeftGesture();
				} else {
					return super.onFling(e1, e2, velocityX, velocityY);
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			Intent intent = new Intent(AllDocuments.this, ZoomImage.class);
			intent.putExtra("image_path", listAllDocs.get(currentPosition)
					.getPath());
			startActivity(intent);
			overridePendingTransition(0, 0);

			return true;
		}
	};

	/**
	 * Distances are in pixels, and the velocity limit is in pixels per second, the units
	 * GestureDetector reports.
	 */
	static final int SWIPE_MIN_DISTANCE = 120;
	static final int SWIPE_MAX_OFF_PATH = 250;
	static final int SWIPE_THRESHOLD_VELOCITY = 100;
	int scrollWidth;

	/**
	 * Steps the preview to the previous document. It does nothing at index 0, so repeated swipes
	 * cannot go below the start.
	 */
	private void LeftGesture() {
		try {
			if (currentPosition > 0) {

				// This mirrors RightGesture. When the previous thumbnail starts before the page
				// shown, which begins one strip width before scrollWidth, the edge moves back by
				// one strip width and the strip scrolls to the page before.
				float childEdge = galleryDocs.getChildAt(
						currentPosition - 1).getX();
				if (childEdge < scrollWidth - scrollGallery.getMeasuredWidth()) {
					scrollWidth -= scrollGallery.getMeasuredWidth();
					scrollGallery.scrollTo(scrollWidth - scrollGallery.getMeasuredWidth(), scrollWidth);

				}
				MyApplication
						.getGaTracker()
						.send(MapBuilder
								.createEvent(
										getResources().getString(
												R.string.SignDocumentListScreen),
										getResources().getString(
												R.string.Previous),
										getResources().getString(
												R.string.Previous), null)
								.build());
				ShowHide(View.VISIBLE);
				txtNoRecords.setVisibility(View.GONE);
				btnLeft.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				// Arrows are made visible before the index moves; the check below then hides the
				// left one when the new index is 0.
				currentPosition--;
				imgDocument.setImageBitmap(null);
				imgDocument.setImageBitmap(BitmapFactory.decodeFile(
						listAllDocs.get(currentPosition).getPath(), options));

				SetHoverImage(currentPosition);

				if (currentPosition == 0)
					btnLeft.setVisibility(View.INVISIBLE);
				if (listAllDocs.size() == 0) {
					txtNoRecords.setVisibility(View.VISIBLE);
					ShowHide(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Steps the preview to the next document. It does nothing at the last index.
	 */
	private void RightGesture() {
		try {
			if (currentPosition < listAllDocs.size() - 1) {

				// Right edge of the next thumbnail. If that edge reaches the current page edge,
				// the strip scrolls one page on. With a 720 px screen and strip, an edge at 760
				// scrolls to x 720, and scrollWidth becomes 1440.
				float childEdge = galleryDocs.getChildAt(
						currentPosition + 1).getX()
						+ size;
				if (childEdge >= scrollWidth) {
					scrollGallery.scrollTo(scrollWidth, scrollWidth);
					scrollWidth += scrollGallery.getMeasuredWidth();

				}
				MyApplication
						.getGaTracker()
						.send(MapBuilder
								.createEvent(
										getResources().getString(
												R.string.SignDocumentListScreen),
										getResources().getString(R.string.Next),
										getResources().getString(R.string.Next),
										null).build());
				txtNoRecords.setVisibility(View.GONE);
				ShowHide(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
				btnLeft.setVisibility(View.VISIBLE);
				currentPosition++;
				imgDocument.setImageBitmap(null);
				imgDocument.setImageBitmap(BitmapFactory.decodeFile(
						listAllDocs.get(currentPosition).getPath(), options));

				SetHoverImage(currentPosition);

				// The right arrow is hidden once the last document is showing.
				if (currentPosition == listAllDocs.size() - 1)
					btnRight.setVisibility(View.INVISIBLE);
				if (listAllDocs.size() == 0) {
					txtNoRecords.setVisibility(View.VISIBLE);
					ShowHide(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends an app-view hit each time the screen becomes visible.
		MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing Menu in the task is brought forward and the
		// activities above it are closed.
		case R.id.btnHome:
			Intent intent = new Intent(AllDocuments.this, Menu.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			isDestroy = false;
			finish();
			break;
		case R.id.btnDelete:
			// Delete and share do nothing when no documents are loaded.
			if (listAllDocs.size() > 0) {
				MyApplication
						.getGaTracker()
						.send(MapBuilder
								.createEvent(
										getResources().getString(
												R.string.SignDocumentListScreen),
										getResources().getString(
												R.string.Delete),
										getResources().getString(
												R.string.Delete), null).build());
				DeleteFile();
			}
			break;
		case R.id.btnShare:
			if (listAllDocs.size() > 0) {
				MyApplication
						.getGaTracker()
						.send(MapBuilder
								.createEvent(
										getResources().getString(
												R.string.SignDocumentListScreen),
										getResources().getString(R.string.Share),
										getResources().getString(R.string.Share),
										null).build());
				Sharing();
			}
			break;
		case R.id.btnLeft:
			LeftGesture();
			break;
		case R.id.btnRight:
			RightGesture();
			break;
		}
	}

	/**
	 * Sharing requires connectivity. With exactly one document it shares that one directly;
	 * otherwise at least one item must be checked, or a prompt is shown.
	 */
	private void Sharing() {
		try {
			if (((MyApplication) getApplicationContext()).checkConnectivity()) {
				if (listAllDocs.size() != 1) {
					Boolean isAnyChecked = false;
					for (int i = 0; i < listAllDocs.size(); i++) {
						if (listAllDocs.get(i).isChecked()) {
							isAnyChecked = true;
							break;
						}
					}
					if (!isAnyChecked) {
						showDialog("Please select image");
						return;
					} else {
						shareIntent();
					}
				} else {
					shareIntent();
				}
			} else {
				((MyApplication) getApplicationContext())
						.showNetworkDialog(AllDocuments.this);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}
	

	/**
	 * Builds an ACTION_SEND_MULTIPLE chooser with file Uris and read permission. A sole document
	 * is sent even if unchecked; otherwise only checked items are sent.
	 */
	private void shareIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.app_name));

		intent.setType("image/*");
		ArrayList<Uri> files = new ArrayList<Uri>();

		if (listAllDocs.size() == 1) {
			File file = new File(listAllDocs.get(0).getPath());
			Uri uri = Uri.fromFile(file);
			files.add(uri);
		} else {
			for (int i = 0; i < listAllDocs.size(); i++) {
				if (listAllDocs.get(i).isChecked()) {
					File file = new File(listAllDocs.get(i).getPath());
					Uri uri = Uri.fromFile(file);
					files.add(uri);
				}
			}
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, "Share via"));
		isFromShare = true;
	}

	/**
	 * Applies the same selection rule as Sharing, minus the connectivity check, before asking for
	 * confirmation.
	 */
	private void DeleteFile() {
		try {

			if (listAllDocs.size() != 1) {
				Boolean isAnyChecked = false;
				for (int i = 0; i < listAllDocs.size(); i++) {
					if (listAllDocs.get(i).isChecked()) {
						isAnyChecked = true;
						break;
					}
				}
				if (!isAnyChecked) {
					showDialog("Please select image");
					return;
				} else {
					showDeleteConfirmationDialog();
				}
			} else {
				showDeleteConfirmationDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * On "Yes", deletes the chosen files, rebuilds the list without them, resets to the first
	 * document and redraws the strip.
	 */
	private void showDeleteConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Alert!");
		builder.setMessage("Are you sure you want to delete?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Items go to tempList in the same order and are marked deleted instead of
				// removed, because removing from listAllDocs inside this indexed loop would shift
				// later indices.
				List<MySignaturePojo> tempList = new ArrayList<MySignaturePojo>();

				if (listAllDocs.size() == 1) {
					tempList.add(listAllDocs.get(0));

					File fdelete = new File(listAllDocs.get(0).getPath());
					// A file already missing on disk is not marked deleted, so its entry survives
					// the rebuild below.
					if (fdelete.exists()) {
						fdelete.delete();

						tempList.get(0).setDeleted(true);
						listAllDocs.get(0).setChecked(false);
						listAllDocs.get(0).setVisible(false);

					}
				} else {

					for (int i = 0; i < listAllDocs.size(); i++) {
						tempList.add(listAllDocs.get(i));

						if (listAllDocs.get(i).isChecked()) {
							File fdelete = new File(listAllDocs.get(i)
									.getPath());
							if (fdelete.exists()) {
								fdelete.delete();
								tempList.get(i).setDeleted(true);
								listAllDocs.get(i).setChecked(false);
								listAllDocs.get(i).setVisible(false);
							}
						}
					}
				}
				// Only unmarked items are copied back, so deleting items 1 and 3 of 0 to 4 leaves
				// 0, 2 and 4, renumbered 0 to 2.
				listAllDocs.clear();

				for (int i = 0; i < tempList.size(); i++) {
					if (!tempList.get(i).isDeleted()) {
						listAllDocs.add(tempList.get(i));
					}
				}

				if (listAllDocs.size() == 0) {
					txtNoRecords.setVisibility(View.VISIBLE);
					ShowHide(View.GONE);
				} else {
					txtNoRecords.setVisibility(View.GONE);
					ShowHide(View.VISIBLE);
					currentPosition = 0;
					if (currentPosition == 0) {
						imgDocument.setImageBitmap(null);
						imgDocument
								.setImageBitmap(BitmapFactory
										.decodeFile(listAllDocs.get(
												currentPosition).getPath()));
						SetHoverImage(currentPosition);
						ShowHide(View.VISIBLE);
						txtNoRecords.setVisibility(View.GONE);
						btnLeft.setVisibility(View.INVISIBLE);
						btnRight.setVisibility(View.VISIBLE);
					}
				}

				// Rebuilding the rows renumbers the tags, so they match the shortened list.
				ShowGUI();

			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();

	}

	/**
	 * Shows or hides the preview, the strip and both arrows together. While hidden, delete and
	 * share use their hover backgrounds.
	 */
	public void ShowHide(int visibility) {
		imgDocument.setVisibility(visibility);
		scrollGallery.setVisibility(visibility);
		btnLeft.setVisibility(visibility);
		btnRight.setVisibility(visibility);
		if (visibility == View.GONE) {
			btnDelete.setBackgroundResource(R.drawable.delete_hover);
			btnShare.setBackgroundResource(R.drawable.share_hover);
		} else {
			btnDelete.setBackgroundResource(R.drawable.delete);
			btnShare.setBackgroundResource(R.drawable.share);
		}
	}

	/**
	 * Starts the spinning indicator and disables delete and share while documents load.
	 */
	private void ShowProgress() {
		btnProgress.setVisibility(View.VISIBLE);
		btnProgress.startAnimation(mAnimation);
		btnDelete.setEnabled(false);
		btnDelete.setBackgroundResource(R.drawable.delete_hover);
		btnShare.setEnabled(false);
		btnShare.setBackgroundResource(R.drawable.share_hover);
		txtLoading.setVisibility(View.VISIBLE);

	}

	/**
	 * Re-enables delete and share and picks their backgrounds from whether any documents remain.
	 */
	private void HideProgress() {

		btnProgress.setVisibility(View.GONE);
		btnProgress.clearAnimation();
		btnDelete.setEnabled(true);
		btnShare.setEnabled(true);
		if (listAllDocs.size() == 0) {
			btnDelete.setBackgroundResource(R.drawable.delete_hover);
			btnShare.setBackgroundResource(R.drawable.share_hover);
		} else {
			btnDelete.setBackgroundResource(R.drawable.delete);
			btnShare.setBackgroundResource(R.drawable.share);
		}
		txtLoading.setVisibility(View.GONE);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(AllDocuments.this, Menu.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		isDestroy = false;
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before RefreshGUI, so returning from the share chooser leaves
		// selection mode only once.
		if (isFromShare) {
			isFromShare = false;
			RefreshGUI();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Non-cancelable alert whose two buttons both just dismiss it.
	 */
	public void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AllDocuments.this);
		builder.setTitle("Alert");
		builder.setMessage(message);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
