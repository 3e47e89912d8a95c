/*
 * Builds Android toasts in four styles and keeps one process-wide record of the last toast shown.
 * With that record, a new message can replace the shown one, merge with it, or be dropped while it
 * is still on screen. The private constructor, reached only through the makeText overloads,
 * creates the Toast and styles it by type: an icon or marker for errors, and a custom TextView for
 * info and, from Android R on, for custom messages. show() compares the new snack with the static
 * record and updates the record each time it actually shows a toast. The cancel methods clear the
 * record when the shown toast matches a given resource id or type.
 */
package com.cydario.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DrawableMarginSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class Snack {
	
	private static final String TAG = "Calendar";
	private static final boolean log = false;
	private static final boolean logError = true;
	
	public enum Duration { Long, Short }
	
	public enum Type { Standard, Error, Info, Custom }
	
	private Toast toast;
	private int resId;
	private CharSequence text;
	private String textString;
	private String hideTextString;
	private Type type;
	
	/**
	 * Static record of the last toast shown, shared by all instances and read and written only by
	 * show(), isOrWillBeShown() and the cancel methods.
	 */
	private volatile static int resIdShown;
	private volatile static CharSequence textShown;
	private volatile static String textStringShown;
	private volatile static Type typeShown;
	private volatile static Toast toastShown;
	private volatile static long toastShownTimeStamp;
	/**
	 * Window in milliseconds after show() during which a toast still counts as on screen for
	 * isOrWillBeShown().
	 */
	private static final long maxWaitingTime = 300;
	
	/**
	 * Resource id recorded for snacks built from a plain CharSequence, so cancel(ID_NULL) matches
	 * those snacks.
	 */
	public static final int ID_NULL = 0;
	
	static {
		
		resIdShown = 0;
		textShown = null;
		textStringShown = null;
		typeShown = Type.Standard;
		toastShown = null;
		toastShownTimeStamp = 0;
		
	}
	
	private Snack(Context context, int resId, CharSequence text, CharSequence hideText, Type type, Duration duration) {
		
		// Defaults are set first, so that if anything below throws, the swallowed failure leaves
		// the snack holding these values.
		toast = null;
		
		this.resId = 0;
		this.text = null;
		this.textString = null;
		this.hideTextString = null;
		this.type = Type.Standard;
		
		try {
			
			// Any duration other than Long gives a short toast.
			switch (duration) {
				case Long: toast = Toast.makeText(context, text, Toast.LENGTH_LONG); break;
				default: toast = Toast.makeText(context, text, Toast.LENGTH_SHORT); break;
			}
			
			this.resId = resId;
			this.text = text;
			// Plain-string copy of the unstyled text; show() compares it with textStringShown to
			// detect a repeated message.
			this.textString = text.toString();
			this.hideTextString = hideText != null ? hideText.toString() : null;
			this.type = type;
			
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
			switch (type) {
				
				case Error:
					
					// From Android R the text gets a fixed prefix; earlier versions draw an icon
					// through a margin span instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						
						this.text = TextUtils.concat("\u2757\u00a0", text);
						
					} else {
						
						final Drawable errorDrawable = Calendar.getDrawable(context, R.drawable.ic_menu_error_active);
						final int errorDrawableWidth = errorDrawable.getIntrinsicWidth();
						final int errorDrawableHeight = errorDrawable.getIntrinsicHeight();
						// Offsets in pixels derived from dp: at density 2.0, singleLineUp is 4,
						// multipleLinesDown is 8 and the span margin below is 16.
						final int singleLineUp = (int)(dm.density * 2);
						final int multipleLinesDown = (int)(dm.density * 4);
						
						SpannableString string = new SpannableString(text);
						string.setSpan(new DrawableMarginSpan(errorDrawable, (int)(dm.density * 8)) {
							@Override
							public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence lineText, int start, int end, boolean first, Layout layout) {
								// The span covers the whole text, so the icon is drawn once per
								// paragraph, on the paragraph's first line.
								if (first) {
									// the icon sits higher on a line that is not continued by wrapping
									boolean lastLine = end >= lineText.length() || lineText.subSequence(end, end + 1).toString().equals("\n");
									// A line counts as not continued when it ends at the end of
									// the text or the character at its end is a newline; the icon
									// then moves up 2 dp, otherwise down 4 dp.
									int drawableTop = top + (lastLine ? -singleLineUp : multipleLinesDown);
									errorDrawable.setBounds(x, drawableTop, errorDrawableWidth + x, errorDrawableHeight + drawableTop);
									errorDrawable.draw(canvas);
								}
							}
						}, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						this.text = string;
						
					}
					
					// The toast was created with the unstyled text, so the styled version has to
					// be set on it here.
					toast.setText(this.text);
					
					// Logged with a new Throwable so that the stack trace shows where the error
					// message was raised.
					if (logError) Log.e(TAG, "[error] build:45, sdk:" + Build.VERSION.SDK_INT + ", message:" + textString, new Throwable());
					
					break;
				
				case Info:
				case Custom:
					
					// Info always gets the custom view; Custom gets it only from Android R and
					// otherwise keeps the default toast look.
					if (type == Type.Info || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						
						TextView view = new TextView(context);
						
						view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						view.setGravity(Gravity.CENTER_VERTICAL);
						
						// At density 3.0, Info gets 48 px horizontal and 24 px vertical padding,
						// and Custom gets 72 px and 48 px.
						final int paddingH = (int)(dm.density * (type == Type.Info ? 16 : 24));
						final int paddingV = (int)(dm.density * (type != Type.Info ? 16 : 8));
						view.setPadding(paddingH, paddingV, paddingH, paddingV);
						
						view.setTextColor(Calendar.getColor(context, R.color.white));
						if (type == Type.Info) {
							view.setBackgroundColor(Calendar.getColor(context, R.color.grey_700));
						} else {
							view.setBackgroundResource(R.drawable.toast);
						}
						view.setText(text);
						
						toast.setView(view);
						
					}
					
					break;
				
				default:
					break;
				
			}
			
		} catch (Exception | Error e) {}
		
	}
	
	/**
	 * The overloads differ only in defaults: a missing type is Standard, a missing duration Long
	 * and a missing hide text null. Resource-id variants resolve the text with Context.getText and
	 * record the id for cancel(int).
	 */
	public static Snack makeText(Context context, int resId) {
		return new Snack(context, resId, context.getText(resId), null, Type.Standard, Duration.Long);
	}
	
	public static Snack makeText(Context context, int resId, Type type) {
		return new Snack(context, resId, context.getText(resId), null, type, Duration.Long);
	}
	
	public static Snack makeText(Context context, int resId, Type type, Duration duration) {
		return new Snack(context, resId, context.getText(resId), null, type, duration);
	}
	
	public static Snack makeText(Context context, CharSequence text) {
		return new Snack(context, ID_NULL, text, null, Type.Standard, Duration.Long);
	}
	
	public static Snack makeText(Context context, CharSequence text, Type type) {
		return new Snack(context, ID_NULL, text, null, type, Duration.Long);
	}
	
	public static Snack makeText(Context context, CharSequence text, Type type, Duration duration) {
		return new Snack(context, ID_NULL, text, null, type, duration);
	}
	
	/**
	 * The hide text names a message that, if it is the one currently shown, this snack replaces
	 * instead of merging with or leaving beside.
	 */
	public static Snack makeText(Context context, int resId, int hideResId) {
		return new Snack(context, resId, context.getText(resId), context.getText(hideResId), Type.Standard, Duration.Long);
	}
	
	public static Snack makeText(Context context, int resId, int hideResId, Type type) {
		return new Snack(context, resId, context.getText(resId), context.getText(hideResId), type, Duration.Long);
	}
	
	public static Snack makeText(Context context, int resId, int hideResId, Type type, Duration duration) {
		return new Snack(context, resId, context.getText(resId), context.getText(hideResId), type, duration);
	}
	
	public static Snack makeText(Context context, CharSequence text, CharSequence hideText) {
		return new Snack(context, ID_NULL, text, hideText, Type.Standard, Duration.Long);
	}
	
	public static Snack makeText(Context context, CharSequence text, CharSequence hideText, Type type) {
		return new Snack(context, ID_NULL, text, hideText, type, Duration.Long);
	}
	
	public static Snack makeText(Context context, CharSequence text, CharSequence hideText, Type type, Duration duration) {
		return new Snack(context, ID_NULL, text, hideText, type, duration);
	}
	
	/**
	 * Cancels only when the recorded id matches, then resets the whole record so the next show()
	 * starts fresh; platform failures are ignored.
	 */
	public static void cancel(int resId) {
		if (toastShown != null && resIdShown == resId) {
			try {
				toastShown.cancel();
				toastShown = null;
				resIdShown = 0;
				textShown = null;
				textStringShown = null;
				typeShown = Type.Standard;
				toastShownTimeStamp = 0;
			} catch (Exception | Error e) {}
		}
	}
	
	/**
	 * Works like cancel(int) but matches on the recorded type; after a reset no toast is recorded,
	 * so nothing matches again until the next show().
	 */
	public static void cancel(Type type) {
		if (toastShown != null && typeShown == type) {
			try {
				toastShown.cancel();
				toastShown = null;
				resIdShown = 0;
				textShown = null;
				textStringShown = null;
				typeShown = Type.Standard;
				toastShownTimeStamp = 0;
			} catch (Exception | Error e) {}
		}
	}
	
	public void setGravity(int gravity, int xOffset, int yOffset) {
		try {
			toast.setGravity(gravity, xOffset, yOffset);
		} catch (Exception | Error e) {}
	}
	
	public View getView() {
		return toast.getView();
	}
	
	/**
	 * Called only while toastShown is non-null. True if the shown toast has a view on screen or
	 * was shown less than 300 ms ago: shown at uptime 1000, a check at 1250 is true and one at
	 * 1300 is false. The time window also covers toasts that have no view.
	 */
	private boolean isOrWillBeShown() {
		return toastShown.getView() != null && toastShown.getView().isShown() || (toastShownTimeStamp > 0 && SystemClock.uptimeMillis() - toastShownTimeStamp < maxWaitingTime);
	}
	
	public void show() {
		
		try {
			
			// With a toast already recorded, the outcome depends first on the shown type and then,
			// while that toast still shows, on the new type.
			if (toastShown != null) {
				
				switch (typeShown) {
					
					// A visible info toast is replaced by anything except a Custom snack, which is
					// dropped; an info toast no longer showing is always replaced.
					case Info:
						
						if (isOrWillBeShown()) {
							
							switch (type) {
								
								case Custom: break;
								
								default:
									toastShown.cancel();
									toast.show();
									toastShown = toast;
									resIdShown = resId;
									textShown = text;
									textStringShown = textString;
									typeShown = type;
									toastShownTimeStamp = SystemClock.uptimeMillis();
									break;
									
							}
							
						} else {
							
							toastShown.cancel();
							toast.show();
							toastShown = toast;
							resIdShown = resId;
							textShown = text;
							textStringShown = textString;
							typeShown = type;
							toastShownTimeStamp = SystemClock.uptimeMillis();
							
						}
						
						break;
					
					// A shown Custom toast is always cancelled and replaced.
					case Custom:
						
						toastShown.cancel();
						toast.show();
						toastShown = toast;
						resIdShown = resId;
						textShown = text;
						textStringShown = textString;
						typeShown = type;
						toastShownTimeStamp = SystemClock.uptimeMillis();
						
						break;
					
					// Standard or Error is shown: while it is visible, new Info and Custom snacks
					// are dropped.
					default:
						
						if (isOrWillBeShown()) {
							
							switch (type) {
								
								case Info:
								case Custom:
									break;
								
								default:
									
									// From Android S the shown toast is cancelled only when the
									// texts match or the shown text is this snack's hide text;
									// otherwise it is left alone and the new toast is shown as
									// well.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
										
										if (textString.equals(textStringShown)) {
											
											// A Standard repeat of a shown Error takes the error's
											// styled text, so the error marking stays on screen.
											if (type == Type.Standard && typeShown == Type.Error) {
												toast.setText(textShown);
											}
											
											toastShown.cancel();
											
										} else if (hideTextString != null && hideTextString.equals(textStringShown)) {
											
											toastShown.cancel();
											
										}
										
									} else {
										
										// Before S a different message is merged into one toast:
										// the shown text, a blank line, then the new text, unless
										// the shown text is the hide text. The old toast is then
										// cancelled in every case.
										if (textString.equals(textStringShown)) {
											
											if (type == Type.Standard && typeShown == Type.Error) {
												toast.setText(textShown);
											}
											
										} else if (hideTextString == null || !hideTextString.equals(textStringShown)) {
											
											toast.setText(TextUtils.concat(textShown, "\n\n", text));
											
										}
										
										toastShown.cancel();
										
									}
									
									toast.show();
									toastShown = toast;
									resIdShown = resId;
									textShown = text;
									textStringShown = textString;
									typeShown = type;
									toastShownTimeStamp = SystemClock.uptimeMillis();
									break;
									
							}
							
						} else {
							
							toastShown.cancel();
							toast.show();
							toastShown = toast;
							resIdShown = resId;
							textShown = text;
							textStringShown = textString;
							typeShown = type;
							toastShownTimeStamp = SystemClock.uptimeMillis();
							
						}
						
						break;
					
				}
				
			} else {
				
				// Nothing is recorded yet, so the toast is shown and recorded directly.
				toast.show();
				toastShown = toast;
				resIdShown = resId;
				textShown = text;
				textStringShown = textString;
				typeShown = type;
				toastShownTimeStamp = SystemClock.uptimeMillis();
				
			}
			
		} catch (Exception | Error e) {}
		
	}
	
}
