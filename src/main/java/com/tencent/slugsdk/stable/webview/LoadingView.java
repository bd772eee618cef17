/*
 * Shows a spinning loading image centred in a layout and, when a page fails to load, a blocking
 * error dialog that ends the activity. The constructor decodes the embedded image, scales it to
 * the screen density and saves itself as the one static instance. Every static method then acts on
 * that latest instance and does nothing while it is null. start() builds one endless rotation
 * animator the first time and shows the view, cancel() stops it and hides the view, and
 * showErrorDialog() only acts while loading is true. destroy() cancels and drops the static
 * reference, so later calls do nothing until a new view is constructed.
 */
package com.tencent.slugsdk.stable.webview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.util.SlugLog;

public class LoadingView extends ImageView{

	private static final int WEBVIEW_ID = 1;
	/**
	 * Dialog text, in Chinese: the message has the failed URL appended to it in showError, and OK
	 * is the label of the only button.
	 */
	private static final String MESSAGE = "页面加载失败，请尝试重新打开 ";
	private static final String OK = "确定";
	private static final String TITLE = "提示";
	private static final String TAG = "LoadingView";
	/**
	 * Base64-encoded image data, decoded once per constructor call into the bitmap this view
	 * displays.
	 */
	private static final String BASE64IMG =
	"iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAACXBIWXMAAAsTAAALEwEAmpwY" +
	"AAAKTWlDQ1BQaG90b3Nob3AgSUNDIHByb2ZpbGUAAHjanVN3WJP3Fj7f92UPVkLY8LGXbIEA" +
	"IiOsCMgQWaIQkgBhhBASQMWFiApWFBURnEhVxILVCkidiOKgKLhnQYqIWotVXDjuH9yntX16" +
	"7+3t+9f7vOec5/zOec8PgBESJpHmomoAOVKFPDrYH49PSMTJvYACFUjgBCAQ5svCZwXFAADw" +
	"A3l4fnSwP/wBr28AAgBw1S4kEsfh/4O6UCZXACCRAOAiEucLAZBSAMguVMgUAMgYALBTs2QK" +
	"AJQAAGx5fEIiAKoNAOz0ST4FANipk9wXANiiHKkIAI0BAJkoRyQCQLsAYFWBUiwCwMIAoKxA" +
	"Ii4EwK4BgFm2MkcCgL0FAHaOWJAPQGAAgJlCLMwAIDgCAEMeE80DIEwDoDDSv+CpX3CFuEgB" +
	"AMDLlc2XS9IzFLiV0Bp38vDg4iHiwmyxQmEXKRBmCeQinJebIxNI5wNMzgwAABr50cH+OD+Q" +
	"5+bk4eZm52zv9MWi/mvwbyI+IfHf/ryMAgQAEE7P79pf5eXWA3DHAbB1v2upWwDaVgBo3/ld" +
	"M9sJoFoK0Hr5i3k4/EAenqFQyDwdHAoLC+0lYqG9MOOLPv8z4W/gi372/EAe/tt68ABxmkCZ" +
	"rcCjg/1xYW52rlKO58sEQjFu9+cj/seFf/2OKdHiNLFcLBWK8ViJuFAiTcd5uVKRRCHJleIS" +
	"6X8y8R+W/QmTdw0ArIZPwE62B7XLbMB+7gECiw5Y0nYAQH7zLYwaC5EAEGc0Mnn3AACTv/mP" +
	"QCsBAM2XpOMAALzoGFyolBdMxggAAESggSqwQQcMwRSswA6cwR28wBcCYQZEQAwkwDwQQgbk" +
	"gBwKoRiWQRlUwDrYBLWwAxqgEZrhELTBMTgN5+ASXIHrcBcGYBiewhi8hgkEQcgIE2EhOogR" +
	"Yo7YIs4IF5mOBCJhSDSSgKQg6YgUUSLFyHKkAqlCapFdSCPyLXIUOY1cQPqQ28ggMor8irxH" +
	"MZSBslED1AJ1QLmoHxqKxqBz0XQ0D12AlqJr0Rq0Hj2AtqKn0UvodXQAfYqOY4DRMQ5mjNlh" +
	"XIyHRWCJWBomxxZj5Vg1Vo81Yx1YN3YVG8CeYe8IJAKLgBPsCF6EEMJsgpCQR1hMWEOoJewj" +
	"tBK6CFcJg4Qxwicik6hPtCV6EvnEeGI6sZBYRqwm7iEeIZ4lXicOE1+TSCQOyZLkTgohJZAy" +
	"SQtJa0jbSC2kU6Q+0hBpnEwm65Btyd7kCLKArCCXkbeQD5BPkvvJw+S3FDrFiOJMCaIkUqSU" +
	"Eko1ZT/lBKWfMkKZoKpRzame1AiqiDqfWkltoHZQL1OHqRM0dZolzZsWQ8ukLaPV0JppZ2n3" +
	"aC/pdLoJ3YMeRZfQl9Jr6Afp5+mD9HcMDYYNg8dIYigZaxl7GacYtxkvmUymBdOXmchUMNcy" +
	"G5lnmA+Yb1VYKvYqfBWRyhKVOpVWlX6V56pUVXNVP9V5qgtUq1UPq15WfaZGVbNQ46kJ1Bar" +
	"1akdVbupNq7OUndSj1DPUV+jvl/9gvpjDbKGhUaghkijVGO3xhmNIRbGMmXxWELWclYD6yxr" +
	"mE1iW7L57Ex2Bfsbdi97TFNDc6pmrGaRZp3mcc0BDsax4PA52ZxKziHODc57LQMtPy2x1mqt" +
	"Zq1+rTfaetq+2mLtcu0W7eva73VwnUCdLJ31Om0693UJuja6UbqFutt1z+o+02PreekJ9cr1" +
	"Dund0Uf1bfSj9Rfq79bv0R83MDQINpAZbDE4Y/DMkGPoa5hpuNHwhOGoEctoupHEaKPRSaMn" +
	"uCbuh2fjNXgXPmasbxxirDTeZdxrPGFiaTLbpMSkxeS+Kc2Ua5pmutG003TMzMgs3KzYrMns" +
	"jjnVnGueYb7ZvNv8jYWlRZzFSos2i8eW2pZ8ywWWTZb3rJhWPlZ5VvVW16xJ1lzrLOtt1lds" +
	"UBtXmwybOpvLtqitm63Edptt3xTiFI8p0in1U27aMez87ArsmuwG7Tn2YfYl9m32zx3MHBId" +
	"1jt0O3xydHXMdmxwvOuk4TTDqcSpw+lXZxtnoXOd8zUXpkuQyxKXdpcXU22niqdun3rLleUa" +
	"7rrStdP1o5u7m9yt2W3U3cw9xX2r+00umxvJXcM970H08PdY4nHM452nm6fC85DnL152Xlle" +
	"+70eT7OcJp7WMG3I28Rb4L3Le2A6Pj1l+s7pAz7GPgKfep+Hvqa+It89viN+1n6Zfgf8nvs7" +
	"+sv9j/i/4XnyFvFOBWABwQHlAb2BGoGzA2sDHwSZBKUHNQWNBbsGLww+FUIMCQ1ZH3KTb8AX" +
	"8hv5YzPcZyya0RXKCJ0VWhv6MMwmTB7WEY6GzwjfEH5vpvlM6cy2CIjgR2yIuB9pGZkX+X0U" +
	"KSoyqi7qUbRTdHF09yzWrORZ+2e9jvGPqYy5O9tqtnJ2Z6xqbFJsY+ybuIC4qriBeIf4RfGX" +
	"EnQTJAntieTE2MQ9ieNzAudsmjOc5JpUlnRjruXcorkX5unOy553PFk1WZB8OIWYEpeyP+WD" +
	"IEJQLxhP5aduTR0T8oSbhU9FvqKNolGxt7hKPJLmnVaV9jjdO31D+miGT0Z1xjMJT1IreZEZ" +
	"krkj801WRNberM/ZcdktOZSclJyjUg1plrQr1zC3KLdPZisrkw3keeZtyhuTh8r35CP5c/Pb" +
	"FWyFTNGjtFKuUA4WTC+oK3hbGFt4uEi9SFrUM99m/ur5IwuCFny9kLBQuLCz2Lh4WfHgIr9F" +
	"uxYji1MXdy4xXVK6ZHhp8NJ9y2jLspb9UOJYUlXyannc8o5Sg9KlpUMrglc0lamUycturvRa" +
	"uWMVYZVkVe9ql9VbVn8qF5VfrHCsqK74sEa45uJXTl/VfPV5bdra3kq3yu3rSOuk626s91m/" +
	"r0q9akHV0IbwDa0b8Y3lG19tSt50oXpq9Y7NtM3KzQM1YTXtW8y2rNvyoTaj9nqdf13LVv2t" +
	"q7e+2Sba1r/dd3vzDoMdFTve75TsvLUreFdrvUV99W7S7oLdjxpiG7q/5n7duEd3T8Wej3ul" +
	"ewf2Re/ranRvbNyvv7+yCW1SNo0eSDpw5ZuAb9qb7Zp3tXBaKg7CQeXBJ9+mfHvjUOihzsPc" +
	"w83fmX+39QjrSHkr0jq/dawto22gPaG97+iMo50dXh1Hvrf/fu8x42N1xzWPV56gnSg98fnk" +
	"gpPjp2Snnp1OPz3Umdx590z8mWtdUV29Z0PPnj8XdO5Mt1/3yfPe549d8Lxw9CL3Ytslt0ut" +
	"Pa49R35w/eFIr1tv62X3y+1XPK509E3rO9Hv03/6asDVc9f41y5dn3m978bsG7duJt0cuCW6" +
	"9fh29u0XdwruTNxdeo94r/y+2v3qB/oP6n+0/rFlwG3g+GDAYM/DWQ/vDgmHnv6U/9OH4dJH" +
	"zEfVI0YjjY+dHx8bDRq98mTOk+GnsqcTz8p+Vv9563Or59/94vtLz1j82PAL+YvPv655qfNy" +
	"76uprzrHI8cfvM55PfGm/K3O233vuO+638e9H5ko/ED+UPPR+mPHp9BP9z7nfP78L/eE8/sl" +
	"0p8zAAAAIGNIUk0AAHolAACAgwAA+f8AAIDpAAB1MAAA6mAAADqYAAAXb5JfxUYAAAQQSURB" +
	"VHja3NpdiFVVFAfw39yZScsKKS3oQyvUyrAQlOhDyTII+5AeMsiHwHoohUghIq23lJ6UerCX" +
	"EAoSrCc1hECKJgpiqiE1QUhwsiKTIlHxYxynh1lD18v5umfO9V78w4F79l5n7/Pfe6+1/nuf" +
	"2zUyMqIKLHx5Q2PRk1iN+XHfj434bMyg7/21qkJNa/A2dmARroxrEXZGXeVoBZEnsC6jfl3M" +
	"VscTWVPAZnXVnfYUWOvNYl4zNmX7a/SvnoLPXY4ZOIdfMDROsl1N2I2UmpEEAm9gefyGE/gA" +
	"m1IIfR+OnYX+jLrJmIUp6MZJHMZBnC/jI73YhhfrSIgI9GqQ6U54blOBAUyzuREP4Pq6tifh" +
	"DtyX0l8ukZU56/1RLEso34n1Gc+tD5uk2b8n452uwZ1liCwrMLLPpZS/iaX4MpbGyfj9VNQl" +
	"YVrWiOfZ9GQsq1sLELkto25HXEUxuYBNdyztY0WJDOE0JuY0fKpCuTEurZS1tL4t8Pw3Fea0" +
	"fwvYnMPxZolsyskXp/BehUQGC+SnQ2khOIvID3glllgjjuOFiO1V4Qx+xHBK/REcKJsQt0eC" +
	"ez5C30h09jGOtkCn/YU+zMS14dwnIiEezvKjIhLld2xw8XACA52yH7no6Frw0vrSirPVaEYZ" +
	"XzIzUu8jC0NyzI77/eHUX3fIu07HHEyN+6PYg1/riazEioTNzzxsweY2k5iPuQ1lN8Q1gP4a" +
	"FiSQqMeKmK12YVoCiXrMxfRabJrKqtyLgbsL2Myp1flEFma3kcjUIjaXTNSqRXTKw/42vmMR" +
	"KXS0hq0FDLe2kcjeIja1EGlbMoy2hE27MJijvQYwOJZHNmNfRKe7ouznmIm+DnCB/lDGc3Bd" +
	"nVLeG0QvyOx9HfLSWTMzmCoaq/qs0Elaq2nFWYUyrqq/S1L9Ji49oyeKi40eZ56OoLANf7To" +
	"na4K/XRT9H8knP1YWSI9WOv/T2dwNR7G/XgnDiiqxAw8gwl1ZTNxb5wf7CuzsVreQKIeE/Ga" +
	"YqeDRTEFzzaQGEMvno5V0RSRXjye0/EkPFYhkQej3zR046Fmidzswk8JaZhVIZFbxmPTM869" +
	"fG08YbQhhF5W4JHemJnhokR+w9kCjR/M2RAtrhvFQ9gd++wk/IMrcvr7W8pJZNrIn8bnOY2e" +
	"zbBZilW4PZx3QvxeFXVp4i8PP5WJWh+GcEzCObwbwi1pJpZktLskZfs6IONs1+iR6TdliJzB" +
	"W/jI6LHpWFk/Xs8QmIsLjGySzXl8Eu2eqSsfwnfxHsNlM/sQPo2rO6uhhvOnsjbD+AJfxV69" +
	"FjvE3M/hPU0EmWHVoatAX3821WAL/h20Jhw7CwewsdP/HbS7Ipu2E9mDXRn1uzJySctkfFls" +
	"jwT4SBMJcVz4bwCKKeK8pyjrfgAAAABJRU5ErkJggg==";
	/**
	 * Shared by all static methods; each new LoadingView replaces the previous one here, so only
	 * the newest view is ever animated or hidden.
	 */
	private static LoadingView instance;

	/**
	 * Created on the first start() and reused by later calls, so one view never has two rotation
	 * animators.
	 */
	private ObjectAnimator animator;
	private Activity ctx;
	/**
	 * True between start() and cancel(); it decides whether cancel() stops the animator and
	 * whether showError() does anything.
	 */
	private boolean loading;

	public LoadingView(Activity ctx) {
		super(ctx);
		try {
			this.ctx = ctx;
			// Registered before the image is decoded, so the view is still reachable from the
			// static methods even if decoding throws below.
			instance = this;
			byte[] buf = Base64.decode(BASE64IMG, Base64.DEFAULT);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Sizes are scaled against a density of 3, so the image is 135 px at density 3, and at
			// density 2 it is (int)(135 * 0.667 + 0.5) = 90 px square.
			float density = dm.density / 3F;
			setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(buf, 0, buf.length), 
			(int) (135F * density + 0.5F),(int) (135F * density + 0.5F),true));
		} catch (Exception ex) {
			// On failure the view is left without an image but stays usable for the animation and
			// the dialog.
			SlugLog.e(TAG, ex);
		}
	}

	@TargetApi(11)
	public static void start() {
		// With no constructed view, or after destroy(), the call is silently ignored.
		if(instance != null){
			try {
				if (instance.animator == null) {
					ObjectAnimator animator = new ObjectAnimator();
					animator.setPropertyName("rotation");
					animator.setTarget(instance);
					// One turn of 0 to 360 degrees every 900 ms, restarting forever at constant
					// speed because of the linear interpolator, until cancel() stops it.
					animator.setFloatValues(0, 360);
					animator.setDuration(900);
					animator.setRepeatMode(ValueAnimator.RESTART);
					animator.setRepeatCount(ValueAnimator.INFINITE);
					animator.setInterpolator(new LinearInterpolator());
					instance.animator = animator;
				}
				instance.animator.start();
				instance.loading = true;
				instance.setVisibility(VISIBLE);
			} catch (Exception ex) {
				SlugLog.e(TAG, ex);
			}
		}
	}

	@TargetApi(11)
	public static void cancel() {
		try {
			// If start() was never called there is no animator, so nothing is cancelled and the
			// view's visibility is left as it is.
			if (instance != null && instance.animator != null) {
				try {
					// The animator is only cancelled while loading, but the view is hidden and the
					// flag cleared either way.
					if(instance.loading){
						instance.animator.cancel();
					}
					instance.loading = false;
					instance.setVisibility(INVISIBLE);
				} catch (Exception ex) {

				}
			}
		} catch (Exception ex) {
			SlugLog.e(TAG, ex);
		}
	}

	/**
	 * Forwards to showError on the current instance, so the dialog is tied to the activity that
	 * instance was built with.
	 */
	public static void showErrorDialog(String url) {
		try {
			if(instance != null){
				instance.showError(url);
			}
		} catch (Exception ex) {
			SlugLog.e(TAG, ex);
		}
	}

	public static boolean isLoading() {
		// Reports false when no view exists, rather than failing.
		return instance == null ? false : instance.loading;
	}

	public static void destroy() {
		try {
			// Stopping first matters: clearing instance before cancel() would leave the animator
			// running on a view the static methods can no longer reach.
			cancel();
			instance = null;
		} catch (Exception ex) {
			SlugLog.e(TAG, ex);
		}
	}

	public void addViewToGroup(SlugLayout sl) {
		try {
			// Wrap-content parameters with both centring rules put the image in the middle of the
			// group returned by sl.getView().
			RelativeLayout.LayoutParams rly = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
			rly.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			rly.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			sl.getView().addView(this, rly);
		} catch (Exception ex) {
			SlugLog.e(TAG, ex);
		}
	}

	private void showError(String url) {
		try {
			// Does nothing unless a load is in progress, so a failure reported after cancel() or
			// before start() shows no dialog.
			if (loading) {
				// Stops and hides the spinner before the dialog is built, which also sets loading
				// to false.
				cancel();
				try {
					// The dialog is built on the activity saved at construction; pressing its
					// button finishes that activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(TITLE)
					.setMessage(MESSAGE + url)
					.setPositiveButton(OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ctx.finish();
						}
					}) 
					.setCancelable(false)
					.create()
					.show();
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true;
						}
					});
				} catch (Exception ex) {
					SlugLog.e(TAG, ex);
					// If the dialog cannot be shown, the activity is finished directly so the user
					// is not left on a failed page.
					ctx.finish();
				}
			}
		} catch (Exception ex) {
			SlugLog.e(TAG, ex);
		}
	}
}
