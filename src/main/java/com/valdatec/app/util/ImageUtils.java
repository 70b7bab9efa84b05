/*
 * Static bitmap helpers that decode files and resources with a subsample factor to limit memory.
 * They also rotate images by EXIF orientation, re-encode as JPEG toward a byte target, crop to a
 * circle, save as PNG, convert between dp and px, and pick icon drawables for an ImageView.
 * getimage chains a bounds-only decode, a subsampled decode and compressImage, and
 * getThumb(String, boolean) builds on getThumb(String). The two size constants are shared by the
 * thumbnail decode, the display-size calculation and the large-image decode. No state is kept
 * between calls.
 */
package com.valdatec.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;
import android.widget.ImageView;

import com.valdatec.app.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 封装图片处理
 */

public class ImageUtils {

	
	//最小像素
	public static final int DEFAULT_THUMB_MIN_SIZE = 150;
	
	//压缩最大像素
	public static final int DEFAULT_IMG_MAX_SIZE = 640;
	
	/**
	 * 获取特定图片高度
	 * @param context
	 * @param id
	 * @return
	 */
	public static int getImageHeight(Context context, int id){
		// Decodes the full bitmap only to read its pixel height, then recycles it at once so the
		// pixels are not held; every call pays for a complete decode.
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
		int bg_height = bmp.getHeight();
		bmp.recycle();
		return bg_height;
		
	}
	
	
	/**
	 * 圆角头像并添加maibu背景效果的图片
	 * @param context
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getRoundCornerHeadDamaiImage(Context context, Bitmap bitmap){
		
	
		// Only the height is used: the output is an h by h square, so a wider or narrower source
		// is stretched into it by the later drawBitmap.
		int h = bitmap.getHeight();
		bitmap.getWidth();
		Bitmap roundConcerImage = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundConcerImage);
		Paint paint = new Paint();
		float real_round = h / 2.0f;
		
		Rect rect = new Rect(0, 0, h, h);
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// A round rect with radius h/2 on an h square is a full circle. It is drawn first so that
		// the SRC_IN mode set below keeps source pixels only where this circle is opaque. Drawing
		// the bitmap before the mask would keep the square corners.
		canvas.drawRoundRect(rectF, real_round, real_round, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A null source rect means the whole bitmap, scaled into the h by h destination.
		canvas.drawBitmap(bitmap, null, rect, paint);
		
		return roundConcerImage;
	}	
	
	
	
	
	/**
	 * dip to px
	 * 
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 10.5 dp
		// at density 1.5 gives 15.75 + 0.5 = 16.25, so 16.
		return (int) (dipValue * scale + 0.5f);

	}

	/**
	 * px to dip
	 * 
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in the other direction: 45 px at density 1.5 gives 30 + 0.5, so 30.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 设置maibu 图标，两种
	 * 
	 * @param type
	 * @param iDeviceColor
	 * @param context
	 */
	public static void setIDOIcon(ImageView idoIconView, int type, int iDeviceColor,
			Context context, boolean isBigIcon) {
		// Types 1 and 2 share one mapping: colors 0 to 4 select green, orange, blue, red and
		// white. A small icon gets the setting_ drawable and a big one the ranking_ drawable, and
		// any other color falls back to white. Type 5 always shows the watch drawable, and any
		// other type leaves the view unchanged.
		switch (type) {
		case 1:
			switch (iDeviceColor) {
			case 0:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_green);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_green);
				}

				break;
			case 1:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_orange);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_orange);
				}

				break;
			case 2:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_blue);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_blue);
				}

				break;
			case 3:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_red);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_red);
				}

				break;
			case 4:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_white);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_white);
				}
				
				break;
			case 5://显示白色
				// Color 5 decodes the small white drawable into a bitmap, whatever isBigIcon says.
				idoIconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
						R.drawable.setting_obnetia_white));
				
				break;
			default:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_white);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_white);
				}

				break;
			}

			break;
		
		case 2:
			switch (iDeviceColor) {
			case 0:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_green);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_green);
				}

				break;
			case 1:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_orange);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_orange);
				}

				break;
			case 2:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_blue);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_blue);
				}

				break;
			case 3:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_red);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_red);
				}

				break;
			case 4:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_white);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_white);
				}

				break;
			case 5://显示白色
				idoIconView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
						R.drawable.setting_obnetia_white));

				break;
			default:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.setting_obnetia_white);
				} else {
					idoIconView.setImageResource(R.drawable.ranking_obnetia_white);
				}

				break;
			}

			break;
			
		case 5:
			switch (iDeviceColor) {
			case 0:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				} else {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				}

				break;
			case 1:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				} else {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				}

				break;
			case 2:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				} else {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				}

				break;
			case 3:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				} else {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				}

				break;
			case 4:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				} else {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				}

				break;
			default:
				if (!isBigIcon) {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				} else {
					idoIconView.setImageResource(R.drawable.obnetia_watch_green);
				}

				break;
			}

			break;
		default:
			break;
		}

	}
	
	
	/**
	 * 获取缩略图，内存给控制好
	 */
	public static Bitmap getThumb(String imgPath){
	
		BitmapFactory.Options options=new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight without allocating pixels. The flag
		// must be cleared before the second decodeFile, or that call would also return no bitmap.
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(imgPath, options);
		options.inJustDecodeBounds=false;
		int be=1;
		// 匹配缩略图尺寸
		int srcWidth = options.outWidth;
		int srcHeight = options.outHeight;
		
		//缩略图按照较长的边作为标准
		if (srcWidth >= srcHeight) {
			// The sample factor is the longer side divided by 150 with integer division: a 1200 by
			// 900 photo gives 8, about 150 by 112 pixels. Sides under 150 give 0, which is clamped
			// to 1, meaning no subsampling.
			be = options.outWidth / DEFAULT_THUMB_MIN_SIZE;
			be = be <= 0 ? 1 : be;
		} else {
			be = options.outHeight / DEFAULT_THUMB_MIN_SIZE;
			be = be <= 0 ? 1 : be;
		}
		options.inSampleSize=be;
		Bitmap bitmap=BitmapFactory.decodeFile(imgPath, options);
		
		return bitmap;
	}
	
	
	
	/**
	 * @param isThumb 是否设置转动
	 */
	public static Bitmap getThumb(String imgPath, boolean isThumb){
		Bitmap bitmap  = null;
		// With isThumb false this is a plain getThumb; with true, the EXIF orientation is applied
		// on top.
		if(false == isThumb){
			bitmap = getThumb(imgPath);
		}else{
		
			// 获取图片的一些信息
			int digree = 0;
			ExifInterface exifInterface = null;
			try {
				// Only the three rotation tags map to an angle; flips, normal and undefined
				// orientation leave digree at 0. An IOException while reading the header is
				// printed, and the image is still decoded unrotated.
				exifInterface = new ExifInterface(imgPath);
				
				if (exifInterface != null) {
					// 读取图片中相机方向信息
					int ori = exifInterface.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);
					switch (ori) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						digree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						digree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						digree = 270;
						break;
					default:
						digree = 0;
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			bitmap = getThumb(imgPath);
			// A second decode is attempted once when the first returns null.
			if(bitmap == null){
				bitmap = getThumb(imgPath);
			}
			
			if (digree != 0 && bitmap != null) {
				// 旋转图片
				Matrix mMatrix = new Matrix();
				mMatrix.postRotate(digree);
				// createBitmap with the rotation matrix returns a new bitmap whose width and
				// height are swapped for 90 and 270; the filter flag smooths the resampling.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), mMatrix, true);
			}
		}
		
		return bitmap;
	}
	
	
	public static Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The first encode at quality 100 only measures the size; reset discards those bytes
		// before the real encode.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		long size = 120 * 1024;


		long imageByte = baos.toByteArray().length;
		// Quality is scaled by how far the full-quality size exceeds 120 KiB and capped at 100.
		// For example, a 400 KiB encode gives 100 * 122880 / 409600 = 30. The product is computed
		// in long because size is long.
		int rate = (int) (options * size / imageByte);
		if (rate > 100)
		    rate = 100;

		baos.reset();
		image.compress(Bitmap.CompressFormat.JPEG, rate, baos);

		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		// Decoding the recompressed bytes gives a bitmap with the same dimensions; only the JPEG
		// quality changes, not the pixel count.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
		return bitmap;
	}
	
	
	public static Bitmap getimage(String srcPath) {
	    Log.e("SSSS", System.currentTimeMillis() + " ");
	    BitmapFactory.Options newOpts = new BitmapFactory.Options();
	    newOpts.inJustDecodeBounds = true;
	    Log.e("SSSS37", System.currentTimeMillis() + " ");
	    Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
	    Log.e("SSSS38", System.currentTimeMillis() + " ");
	    newOpts.inJustDecodeBounds = false;
	    int w = newOpts.outWidth;
	    int h = newOpts.outHeight;
	// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
	    int be = 1;// be=1表示不缩放
	    // Subsampling compares the longer side against 640: 2000 by 1500 gives 2000 / 640 = 3. A
	    // square image uses its side, so 1280 by 1280 gives 2. A result of 0, as for any image
	    // under 640, becomes 1.
	    if (w > h && w > DEFAULT_IMG_MAX_SIZE) {// 如果宽度大的话根据宽度固定大小缩放
	        be = newOpts.outWidth / DEFAULT_IMG_MAX_SIZE;
	    } else if (w < h && h > DEFAULT_IMG_MAX_SIZE) {// 如果高度高的话根据高度固定大小缩放
	        be = newOpts.outHeight / DEFAULT_IMG_MAX_SIZE;
	    }
	if (w == h)
	        be = w / DEFAULT_IMG_MAX_SIZE;
	    if (be <= 0)
	        be = 1;
	    newOpts.inSampleSize = be;// 设置缩放比例
	// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false
	    Log.e("SSSS43", System.currentTimeMillis() + " ");
	    bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
	    Log.e("SSSS44", System.currentTimeMillis() + " ");
	    // A failed decode returns null here, before compressImage is reached.
	    if (bitmap == null)
	        return null;
	//压缩好比例大小后再进行质量压缩
	return compressImage(bitmap);
	}
	

	/**
	 * 将图片保存起来 
	 * @param bitmap
	 *            完整图片或者缩略图
	 * @param path
	 *            保存SD卡的路径
	 */
	public static final void saveImageOrThumb(Bitmap bitmap, String path) {
		File imageFile = new File(path);
		try {
			// An exception while opening the file skips both the write and the recycle.
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(imageFile));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			try {
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The bitmap is recycled after writing, so callers must not draw or reuse it after
			// this returns, even if flush or close failed.
			bitmap.recycle();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 按照短边为150px的形式进行显示
	 * @param iOriginWidth
	 * @param iOriginHeight
	 * @return
	 */
	public static int[] initShowImgSize(int iOriginWidth,int iOriginHeight){
		// Square input keeps the 150 by 150 default.
		int[] size = new int[]{DEFAULT_THUMB_MIN_SIZE,DEFAULT_THUMB_MIN_SIZE};
		if(iOriginWidth > iOriginHeight){
			// Multiplying before dividing keeps precision under integer division: 400 by 300 gives
			// 150 * 400 / 300 = 200, so [200, 150]; 300 by 400 gives [150, 200].
			size[0] = DEFAULT_THUMB_MIN_SIZE * iOriginWidth/iOriginHeight;
			size[1] = DEFAULT_THUMB_MIN_SIZE;
		}else if(iOriginWidth < iOriginHeight){
			size[0] = DEFAULT_THUMB_MIN_SIZE;
			size[1] = DEFAULT_THUMB_MIN_SIZE * iOriginHeight/iOriginWidth;
		}
	
		return size;
	}
	
	
}
