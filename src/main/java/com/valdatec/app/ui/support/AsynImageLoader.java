/*
 * Loads avatar bitmaps on background threads and hands them to a callback on the thread that
 * created the loader. loadDrawable starts a new thread per request, which waits on lock while
 * loading is disallowed and then calls loadImage. loadImage checks a map of soft references, falls
 * back to ImageBiz's cache or getAvatarDS, and recompresses and halves the image. It then passes
 * the result to ImageUtils.getRoundCornerHeadDamaiImage and posts it through handler. lock() only
 * clears the flag, unlock() also wakes waiting threads, and restore() sets the flag without waking
 * them.
 */
package com.valdatec.app.ui.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.valdatec.app.biz.ImageBiz;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.util.ImageUtils;
import com.valdatec.app.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 *用于异步加载图片，有内存缓存
 */
public class AsynImageLoader {
	private Context mContext;
	private Handler handler;
	private ImageBiz imageBiz;
	private Object lock = new Object();
	/** 是否允许加载图片。为false时加载线程在lock上等待，unlock()后继续。
	 * 此处lock 和 mAllowLoad 相当于双重判断
	 */
	private boolean mAllowLoad = true;
	
	/**对于启动或停止加载，必须满足startLoadLimit <= stopLoadLimit
	 * 在开始加载的范围
	 */
	private int mStartLoadLimit = 0;
	/**
	 * 在停止加载图片的范围
	 */
	private int mStopLoadLimit = 0;
	
	private int threadCount =0;//线程数量
	/**
	 * Keys are avatar URLs; a SoftReference lets the VM clear a cached bitmap under memory
	 * pressure, so a present key can still yield null.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Must be constructed on a thread with a Looper, normally the UI thread, because new Handler()
	 * binds to it and every callback is posted there.
	 */
	public AsynImageLoader(Context context) throws ReLoginException {
		this.mContext = context;
		handler = new Handler();
		imageBiz = new ImageBiz(context);
	}
	/**
	 * 设置加载图片的范围
	 * @param start
	 * @param end
	 */
	public void setLoadLimit(int start, int end){
	  // A range with start greater than end is ignored, and the previous limits stay.
	  if(start <= end){
		  mStartLoadLimit = start;
		  mStopLoadLimit = end;
	  }
	}
	//加锁反加锁
	
	/**
	 * 恢复加载Image行为，不唤醒等待中的线程
	 */
	public void restore(){
		mAllowLoad = true;
	}

	/**
	 * Threads that check the flag after this call wait on lock until unlock() runs.
	 */
	public void lock(){
		mAllowLoad = false;
	}

	/**
	 * 恢复加载Image行为，并调用notifyAll唤醒等待中的线程
	 */
	public void unlock(){
		mAllowLoad = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	/**
	 * 加载头像的方法
	 * @param hold    回调时原样传回的对象
	 * @param pos     位置
	 * @param avatar  头像的url地址
	 * @param load    可以重载LoadCallBack的load方法，其中传递过来三个参数：hold、pos和bitmap
	 */
	public void loadDrawable(final Object hold, final Integer pos, final String avatar, 
			final LoadCallBack load){
		final LoadCallBack loadCallBack = load;
		final String head_avatar = avatar;
		final Integer position = pos;
		final Object holder = hold;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(!mAllowLoad){
					synchronized (lock) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							LogUtils.e(mContext, "异步加载图片线程中断",e);
						}
					}
				}
				// A waiting thread loads only if the flag is still true when it wakes; an
				// interrupt also ends the wait, and this same check decides.
				if(mAllowLoad){
					loadImage(holder, position, head_avatar, loadCallBack);
				}
				threadCount--;
			}
		}).start();
		
	}
	private void loadImage(final Object obj, final Integer pos,final String avatar, 
			final LoadCallBack load) {
	     /**
	      * 判断是否在SoftReference所指向的HashMap集合中包含此头像的url地址
	      * bitmp如果从HashMap获取到有可能是空，所以后面要判断
	      */
		if(imageCache.containsKey(avatar)){	
			SoftReference<Bitmap> softReference = imageCache.get(avatar);
			// get() returns null once the bitmap has been collected; the code then falls through
			// and fetches the image again.
			final Bitmap bit = softReference.get();
			if(bit != null){
				handler.post(new Runnable() {	
					@Override
					public void run() {
						if(mAllowLoad)	{
						    load.load(obj, pos, bit);
					    }								
				  }
				});
				return ;
			 }else {
				 System.out.println("此头像被回收重新获取ccccccccccc===="+avatar);
			    }
		}
		 Bitmap btm;
		 // Second tier: ImageBiz's own avatar cache, and only when that misses, getAvatarDS.
		 if(imageBiz.isAvatarCached(avatar)){
			 btm = imageBiz.getAvatarCache(avatar);
		 }else {
			 btm = imageBiz.getAvatarDS(avatar);
			}
		 
		//压缩Bitmap
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    btm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		    int options = 100;
		    		// length / 1024 is integer division, so 6143 bytes gives 5 and ends the loop
		    		// while 6144 gives 6 and continues. With sizes always too large, it encodes at
		    		// 100 before the loop, then at 100, 90 and so on down to 10 before breaking.
		    		while (baos.toByteArray().length / 1024 > 5) {  // 循环判断如果压缩后图片是否大于5kb,大于继续压缩
		    			baos.reset();// 重置baos即清空baos
		    			btm.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
		    			if (options <= 10) break;// 质量已降到最低，停止压缩
		    			options -= 10;// 每次都减少10
		    		}
		    ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		    Log.e("压缩后==================", "" + baos.size());
		    Bitmap bitmap_temp = BitmapFactory.decodeStream(isBm, null, null);
		    //缩放为原来的0.5
		    final Bitmap bt = ImageUtils
		    					.getRoundCornerHeadDamaiImage(mContext,Bitmap.createScaledBitmap(bitmap_temp, (int) (0.5*bitmap_temp.getWidth()), (int) (0.5*bitmap_temp.getHeight()), true));
		    bitmap_temp.recycle();
		    // A null result is not cached, but it is still posted to the callback below.
		    if(null != bt){
		    	synchronized (imageCache) {
		        	imageCache.put(avatar, new SoftReference<Bitmap>(bt));
				}
		    }
		    handler.post(new Runnable() {
				@Override
				public void run() {
					if(mAllowLoad){
						load.load(obj, pos, bt);
					}
					
				}
			});
	}
	
	/**
	 * Runs on handler's thread with the hold object and position given to loadDrawable and the
	 * bitmap, which can be null.
	 */
	public interface LoadCallBack{
		public void load(Object obj, int pos, Bitmap bt);
	}
}
