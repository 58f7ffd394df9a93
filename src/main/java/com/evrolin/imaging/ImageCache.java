/*
 * Caches vehicle images on external storage in a folder per vehicle, and passes the download,
 * disk-load and thumbnail work to three task managers. Static helpers check storage (whether it is
 * mounted, free megabytes, the camera folder) and shrink photos to fit 640x480, rotated per their
 * EXIF data. getImage chooses between loading a recent cached file, downloading again when the
 * file has expired, or downloading straight into the view when storage can't be used. saveImage
 * records the URL-to-file-name entry in _urlMap that later lookups need, so a URL must pass
 * through saveImage before getImage or getFileFromStorage can find its file. baseFolder is shared
 * static state, set lazily by getBaseFolder.
 */
package com.evrolin.imaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.widget.ImageView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.allevex.android.evrolin.R;
import com.evrolin.tasks.SaveImageToGalleryTask;
import com.evrolin.tasks.dom.DownloadImageTaskParameters;
import com.evrolin.tasks.dom.LoadImageTaskParameters;
import com.evrolin.tasks.dom.SaveImageToGalleryTaskParameters;
import com.evrolin.tasks.dom.UploaderThumbnailRetrivalTaskParameters;
import com.evrolin.tasks.manager.DownloadImageTaskManager;
import com.evrolin.tasks.manager.LoadImageTaskManager;
import com.evrolin.tasks.manager.UploaderThumbnailRetrivalTaskManager;
import com.evrolin.utilities.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ImageCache
{
	
	/**
	 * Maps a web URL to its file path relative to the vehicle folder: the last URL segment, with
	 * "thumbs/" in front when the URL contains "thumbs". Only saveImage and saveToGallery fill it,
	 * and it lives in memory only.
	 */
	private Map<String, String> _urlMap = new HashMap<String, String>();
	/**
	 * URL-to-image-id lookup, written by addImageIdByUrl and read by getImageIdFromUrl.
	 */
	private Map<String, Long> _urlImageIdMap = new HashMap<String, Long>();
	private DownloadImageTaskManager _downloadManager = new DownloadImageTaskManager();
	private LoadImageTaskManager _loadManager = new LoadImageTaskManager();
	private UploaderThumbnailRetrivalTaskManager _uploaderThumbnailRetrivalManager = new UploaderThumbnailRetrivalTaskManager();
	
	private Context _currentContext;
	
	/**
	 * Root of the cache tree, set lazily by getBaseFolder; it stays null while external storage is
	 * not mounted.
	 */
	public static File baseFolder;
	/**
	 * Name of the DCIM subfolder picked by getCameraLocation; empty until one of the known names
	 * is found.
	 */
	public static volatile String cameraFolder = "";
	private static final String DEFAULT_IMAGE_PATH = "/com.allevex.android.evrolin/.cfs_vehicle_images/";
	
	/**
	 * Returns the first DCIM subfolder named Camera, 100MEDIA or 100ANDRO, ignoring case and taken
	 * in listing order. If none exists it reports this and falls back to DCIM itself. It returns
	 * an empty string when DCIM resolves to null.
	 */
	public static String getCameraLocation(){
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String cameraPath = "";
		if(folder != null){
			for (String folderName : folder.list()) {
				if(folderName.equalsIgnoreCase("Camera")){
					cameraFolder = "Camera";
					cameraPath = folder.getAbsolutePath() + "/Camera";
					break;
				}
				else if(folderName.equalsIgnoreCase("100MEDIA")){
					cameraFolder = "100MEDIA";
					cameraPath = folder.getAbsolutePath() + "/100MEDIA";
					break;
				}
				else if (folderName.equalsIgnoreCase("100ANDRO")){
					cameraFolder = "100ANDRO";
					cameraPath = folder.getAbsolutePath()+"/100ANDRO";
					break;
				}
			}
			if(cameraPath.equalsIgnoreCase(""))
			{
				EvroLinApplication.handleException("ImageCache", "No Camera Folder found");
				cameraPath = folder.getAbsolutePath();
			}
		}
		return cameraPath;
	}
	
	/**
	 * True only when storage is mounted, more than 2 MB is free, and the dealer profile allows
	 * saving images to the phone; with no profile loaded, saving is allowed.
	 */
	public static boolean useSdCard()
	{
		boolean result = true;
		boolean hasSd = ImageCache.hasSdCard();
		boolean hasSpace = freeSpaceOnSd() > 2;
		boolean allowSave = true;
		if(EvroLinApplication.getInst().getDealerProfile() != null)
		{
			allowSave = EvroLinApplication.getInst().getDealerProfile().saveImagesToPhone;
		}
		
		if(!hasSd || !allowSave || !hasSpace)
		{
			result = false;
		}
		return result;
	}

	/**
	 * Free space in whole megabytes on the volume holding baseFolder, or 0 when storage is
	 * unmounted. Example: 4096-byte blocks × 1,000,000 free blocks = 4,096,000,000 bytes → 3906
	 * MB.
	 */
	@SuppressLint("NewApi")
	public static long freeSpaceOnSd()
	{
		long result = 0;
		
		// Called so that baseFolder exists before StatFs reads its path.
		ImageCache.getBaseFolder();
		if(ImageCache.baseFolder != null && hasSdCard()){
			StatFs stat = new StatFs(ImageCache.baseFolder.getPath());
			long bytesAvailable;
			// Older APIs lack the long getters, so each int is cast to long before multiplying,
			// which keeps the product from overflowing on large volumes.
			if(EvroLinApplication.getInst().currentApiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			    bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
			}
			else {
			    bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
			}
			// Integer division truncates, so 2.9 MB reports 2, which fails the "> 2" checks used
			// elsewhere.
			result = bytesAvailable / (1024 * 1024);
		}
		
		return result;
	}
	
	public static boolean hasSdCard()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Blocks on a network fetch and decodes the body. The stream and connection are closed even
	 * when decoding throws. A body BitmapFactory cannot decode gives a null bitmap inside the
	 * drawable.
	 */
	public static Drawable drawableFromUrl(String url) throws IOException {
	    Bitmap x;

	    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	    connection.connect();
	    InputStream input = connection.getInputStream();

	    try {
	        x = BitmapFactory.decodeStream(input);
	    } finally {
	        IoUtil.close(input);
	        connection.disconnect();
	    }
	    return new BitmapDrawable(x);
	}
	
	/**
	 * Writes a JPEG copy of the photo at source, shrunk to fit 640x480 and turned upright per its
	 * EXIF orientation, to a file with a random UUID name in the app cache dir. Returns null when
	 * 2 MB or less is free or when writing fails.
	 */
	public static File getResizedFileFromStorage(String source) {
		File result = null;
		
		try{
			if(freeSpaceOnSd() > 2){
				Bitmap output = getResizedBitmapFromStorage(source);
				
				if(output != null){
					try{
						// Orientation is read from the original file, because the decoded bitmap
						// carries no EXIF data. Flip and normal values leave the bitmap unchanged.
						ExifInterface exif = new ExifInterface(source);
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
							Matrix matrix = new Matrix();
							matrix.postRotate(90);
							// A 90 or 270 degree turn swaps the dimensions, so a 640x480 bitmap
							// becomes 480x640.
							output = Bitmap.createBitmap(output, 0, 0, output.getWidth(), output.getHeight(), matrix, true);
						}
						else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
							Matrix matrix = new Matrix();
							matrix.postRotate(180);
							output = Bitmap.createBitmap(output, 0, 0, output.getWidth(), output.getHeight(), matrix, true);
						}
						else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
							Matrix matrix = new Matrix();
							matrix.postRotate(270);
							output = Bitmap.createBitmap(output, 0, 0, output.getWidth(), output.getHeight(), matrix, true);
						}
					}catch(Exception e){EvroLinApplication.handleException("ImageCache", e);}
				}//end output != null
					
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Quality 100 keeps JPEG loss minimal; the size saving comes from the resize.
				output.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] bitmapdata = bos.toByteArray();
				
				FileOutputStream fos = null;
				try{
					File outputDir = EvroLinApplication.getInst().getCacheDir();
					result = File.createTempFile(UUID.randomUUID().toString(), ".jpg", outputDir);
					result.createNewFile();
				    fos = new FileOutputStream(result); 
				    fos.write(bitmapdata);
				}catch(Exception e){
					EvroLinApplication.handleException("ImageCache", e);
					result = null;
				}finally{
					if(fos != null){
						try{
							fos.close();
						}catch(Exception e2){EvroLinApplication.handleException("ImageCache", e2);}
					}
				}//end try finally
			}//end enough space?
		}catch(Exception e){
			EvroLinApplication.handleException("ImageCache", e);
		}
		return result;
	}//end getResizedFileFromStorage
	
	/**
	 * Decodes source scaled to fit inside 640x480 with its aspect ratio kept, and never enlarges
	 * it. Returns null on low space, an undecodable file or an exception.
	 */
	public static Bitmap getResizedBitmapFromStorage(String source)
	{
		Bitmap output = null;
		try
		{
			if(freeSpaceOnSd() > 2){
				BitmapFactory.Options bmOptions1 = new BitmapFactory.Options();
				// This first pass reads only the dimensions and allocates no pixels.
				bmOptions1.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(source, bmOptions1);

				if(bmOptions1!=null)
				{
					double height = (double) bmOptions1.outHeight;
					double width = (double) bmOptions1.outWidth;
					double scale = 1;
					boolean isWidth = false;
					// Width is capped first; if the height at that scale is still over 480, height
					// decides instead. Example: 1280x720 gives scale 0.5 → 640x360. For 960x1920,
					// scale 2/3 leaves the height at 1280, so the scale becomes 0.25 → 240x480.
					if(width>640)
					{
						isWidth = true;
						scale = (double) 640/width;
					}
					if(height*scale>480)
					{
						isWidth = false;
						scale = (double) 480/height;
					}
					
					int newWidth = (int)(width*scale);
					int newHeight = (int)(height*scale);
					
					// Truncating width*scale can land one pixel off the bound, for example 639, so
					// it is snapped back to the exact bound.
					if(Math.abs(newWidth-640)==1)
					{
						newWidth = 640;
					}
					
					if(Math.abs(newHeight-480)==1)
					{
						newHeight = 480;
					}
					
					
					BitmapFactory.Options bmOptions2 = new BitmapFactory.Options();
					bmOptions2.inJustDecodeBounds=false;
					// inSampleSize is the whole-number ratio to the bound (1280x720 → 2, 960x1920
					// → 4), which gives a coarse, cheaper decode. BitmapFactory may round it down
					// to a power of two; createScaledBitmap then sets the exact size.
					if(scale<1)
					{
						if(isWidth)
						{
							bmOptions2.inSampleSize = (int)width/640;
						}
						else
						{
							bmOptions2.inSampleSize = (int)height/480;
						}
					}
					
					output = BitmapFactory.decodeFile(source, bmOptions2);
					
					
					if(output!=null)
					{
						// filter=false scales by nearest neighbour.
						output = Bitmap.createScaledBitmap(output, newWidth, newHeight, false);
					}
				}
			}
		}catch(Exception e){
			EvroLinApplication.handleException("ImageCache", e);
		}
		return output;
	}//end getResizedBitmapFromStorage
	
	/**
	 * Creates the hidden cache folder under the external storage root on the first call made while
	 * storage is mounted, and later calls return the same File. Returns null until that happens.
	 */
	@SuppressLint("NewApi")
	public static File getBaseFolder()
	{
		if(baseFolder == null && hasSdCard())
		{
			baseFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+DEFAULT_IMAGE_PATH);
			
			if(!baseFolder.exists())
			{
				baseFolder.mkdirs();
			}
		}
		return baseFolder;
	}
	
	/**
	 * Recursively adds up file lengths in bytes; a null directory gives 0.
	 */
	public static long folderSize(File directory) 
	{
	    long length = 0;
	    if(directory != null){
	    	for (File file : directory.listFiles()) 
	    	{
	    		if (file.isFile())
	    		{
	    			length += file.length();
	    		}
	    		else
	    		{
	    			length += folderSize(file);
	    		}
	    	}
	    }
	    return length;
	}
	
	/**
	 * Each new instance wipes the whole cache once it is over 20 MB; nothing is evicted
	 * selectively.
	 */
	public ImageCache(Context currentContext)
	{
		_currentContext = currentContext;
		ImageCache.getBaseFolder();
		// Bytes are converted to whole MB, for example 25,000,000 bytes → 23 MB, which is over 20
		// and triggers clearCache.
		if((folderSize(baseFolder)/(1024*1024))>20)
		{			
			clearCache();
		}
	}
	
	/**
	 * Deletes everything under baseFolder but keeps the folder itself. It does nothing when
	 * useSdCard is false, for example when the profile forbids saving, so cached files stay.
	 */
	public void clearCache()
	{
		if(useSdCard() && baseFolder.exists())
		{
			String[] children = baseFolder.list();
			
			File child;
			for(String childString : children)
			{
				child = new File(baseFolder.getAbsolutePath()+"/"+childString);
				if(child.isDirectory())
				{
					// A directory is emptied first because File.delete fails on a non-empty
					// directory.
					deleteChildren(child);
					child.delete();
				}
				else
				{
					child.delete();
				}
			}
		}
	}



	/**
	 * Shows the loading placeholder, then acts on the cached file. A file under five minutes old
	 * is queued for a disk load at the inventory item size. An older file is deleted and
	 * downloaded again. A missing file is downloaded into the cache. When storage can't be used,
	 * the image downloads straight into the view. If the vehicle path exists but is not a
	 * directory, nothing is queued.
	 */
	public void getImage(long vehicleId, String webUrl, ImageView destination, Context currentContext, boolean scaleImage)
	{				
		if(!EvroLinApplication.getInst().isTablet){
			destination.setImageDrawable(_currentContext.getResources().getDrawable(R.drawable.image_loading));
		}
		else{
			destination.setImageDrawable(_currentContext.getResources().getDrawable(R.drawable.image_loading));
		}
		
		if(useSdCard())
		{			
			File vehicleFolder = new File(baseFolder.getAbsolutePath()+"/"+vehicleId);
			
			if(vehicleFolder != null && vehicleFolder.exists() && vehicleFolder.isDirectory())
			{
				// Needs an earlier saveImage for this URL; an unrecorded URL concatenates to a
				// file named "null", which normally doesn't exist, so the image downloads fresh.
				File vehicleImage = new File(vehicleFolder.getAbsolutePath()+"/"+_urlMap.get(webUrl));
				if(vehicleImage != null && vehicleImage.exists())
				{
					long lastModTime = vehicleImage.lastModified();
					Date currentTime = new Date();
					long diff = currentTime.getTime()-lastModTime;
					// cached images expire after five minutes
					if(diff >= 300000L)
					{
						vehicleImage.delete();
						// saveImage always queues its download with scaleImage false, so the
						// caller's scaleImage is not applied on this path.
						saveImage(vehicleId, webUrl, destination, currentContext); 
					}
					else
					{
						int width = (int)currentContext.getResources().getDimension(R.dimen.inventory_item_picture_width);
						int height = (int)currentContext.getResources().getDimension(R.dimen.inventory_item_picture_height);

						getImageFromStorage(destination, vehicleImage.getAbsolutePath(), width, height, currentContext, webUrl, scaleImage);
					}
				}
				else
				{
					saveImage(vehicleId, webUrl, destination, currentContext);
				}
			}
			else if (vehicleFolder != null && !vehicleFolder.exists())
			{
				vehicleFolder.mkdirs();
				saveImage(vehicleId, webUrl, destination, currentContext);
			}
		}
		else
		{
			// Passes a null destination because no cache path applies when storage is unusable.
			downloadImage(null, webUrl, destination, currentContext, scaleImage);
		}

	}
	
	/**
	 * Queues a load only while storage is mounted; otherwise the view keeps what it already shows.
	 */
	public void getImageFromStorage(ImageView destination, final String source, int width, int height, Context currentContext, final String webUrl, final boolean scaleImage)
	{
		if(ImageCache.hasSdCard())
		{
			LoadImageTaskParameters params = new LoadImageTaskParameters();
			params.file = source;
			params.url = webUrl;
			params.view = destination;
			params.imageContext = currentContext;
			params.width = width;
			params.height = height;
			params.scaleImage = scaleImage;
			
			_loadManager.addTask(params);
		}
		return;
	}
	
	/**
	 * Returns the cached file only if saveImage recorded the URL and the file exists. Unlike
	 * getImage, it does not check the file's age.
	 */
	public File getFileFromStorage(long vehicleId, String webUrl)
	{
		File ret = null;
		if(ImageCache.hasSdCard())
		{				
			File vehicleFolder = new File(baseFolder.getAbsolutePath()+"/"+vehicleId);
			
			if(vehicleFolder != null && vehicleFolder.exists() && vehicleFolder.isDirectory())
			{
				File vehicleImage = new File(vehicleFolder.getAbsolutePath()+"/"+_urlMap.get(webUrl));
				if(vehicleImage != null && vehicleImage.exists())
				{
					ret = vehicleImage;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Records the URL's relative name, makes sure the vehicleId folder (and its thumbs subfolder)
	 * exists, and queues a download to that path. Example: ".../thumbs/a.jpg" for vehicle 7 →
	 * baseFolder/7/thumbs/a.jpg with map value "thumbs/a.jpg", kept apart from a full-size a.jpg.
	 */
	public void saveImage(final long vehicleId, final String webUrl, final ImageView destination, Context currentContext)
	{
		if(useSdCard())
		{
			if(!EvroLinApplication.getInst().isTablet){
				destination.setImageDrawable(_currentContext.getResources().getDrawable(R.drawable.image_loading));
			}
			else{
				destination.setImageDrawable(_currentContext.getResources().getDrawable(R.drawable.image_loading));
			}
			
			// The file name is whatever follows the last '/', query string included.
			String[] temp = webUrl.split("/");
			final String imageName =  temp[temp.length-1];
			if(webUrl.contains("thumbs"))
			{
				_urlMap.put(webUrl, "thumbs/"+imageName);
			}
			else
			{
				_urlMap.put(webUrl, imageName);
			}

			StringBuilder sb = new StringBuilder(baseFolder.getAbsolutePath());
			
			sb.append('/').append(vehicleId);
			if(webUrl.contains("thumbs")){
				sb.append('/').append("thumbs");
			}
			File vehicleFolder = new File(sb.toString());
			
			if(!vehicleFolder.exists() || !vehicleFolder.isDirectory())
			{
				vehicleFolder.mkdirs();
			}
			sb.append('/').append(imageName);
			final String imageLocation = sb.toString();

			downloadImage(imageLocation, webUrl, destination, currentContext, false);
		}
	}
	
	/**
	 * Uses the same naming as saveImage, but under DCIM/cfs_vehicle_images. The work goes to a
	 * SaveImageToGalleryTask that runs at once instead of through the managed queues, so
	 * stopAllImageTasks does not clear it.
	 */
	public void saveToGallery(long vehicleId, String webUrl, Activity activity, Context currentContext, String description)
	{
		String[] temp = webUrl.split("/");
		final String imageName =  temp[temp.length-1];
		if(webUrl.contains("thumbs"))
		{
			_urlMap.put(webUrl, "thumbs/"+imageName);
		}
		else
		{
			_urlMap.put(webUrl, imageName);
		}
		StringBuilder sb = new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/cfs_vehicle_images");
		
		sb.append('/').append(vehicleId);
		if(webUrl.contains("thumbs")){
			sb.append('/').append("thumbs");
		}
		
		File vehicleFolder = new File(sb.toString());
		if(!vehicleFolder.exists() || !vehicleFolder.isDirectory())
		{
			vehicleFolder.mkdirs();
		}
		sb.append('/').append(imageName);
		final String imageLocation = sb.toString();

		SaveImageToGalleryTaskParameters params = new SaveImageToGalleryTaskParameters();
		params.destination = imageLocation;
		params.url = webUrl;
		params.activity = activity;
		// The caller's description becomes the title, and the file name becomes the description.
		params.title = description;
		params.description = webUrl.substring(webUrl.lastIndexOf("/")+1);
		
		SaveImageToGalleryTask task = new SaveImageToGalleryTask(activity, currentContext);
		task.execute(params);
	}


	/**
	 * Removes the vehicle's whole folder, thumbs included. _urlMap entries remain, so later
	 * lookups simply find no file.
	 */
	public void deleteVehicleImages(long vehicleId) 
	{
		if(useSdCard())
		{			
			File vehicleFolder = new File(baseFolder.getAbsolutePath()+"/"+vehicleId);
			if(vehicleFolder.exists() && vehicleFolder.isDirectory())
			{
				deleteChildren(vehicleFolder);
				vehicleFolder.delete();
			}
		}
	}
	
	public DownloadImageTaskManager getDownloadImageTaskManager()
	{
		return _downloadManager;
	}
	
	public LoadImageTaskManager getLoadImageTaskManager()
	{
		return _loadManager;
	}

	public UploaderThumbnailRetrivalTaskManager getUploaderThumbnailRetrivalTaskManager()
	{
		return _uploaderThumbnailRetrivalManager;
	}
	
	/**
	 * Empties all three task queues.
	 */
	public void stopAllImageTasks()
	{
		_downloadManager.clearTasks();
		_loadManager.clearTasks();
		_uploaderThumbnailRetrivalManager.clearTasks();
	}
	
	public void addImageIdByUrl(String webUrl, long imageId)
	{
		_urlImageIdMap.put(webUrl, imageId);
	}
	
	/**
	 * The URL must first be registered with addImageIdByUrl; unboxing a missing entry throws
	 * NullPointerException.
	 */
	public long getImageIdFromUrl(String webUrl)
	{
		return _urlImageIdMap.get(webUrl);
	}
	
	/**
	 * The thumbnail retrieval queue is not counted here.
	 */
	public boolean hasTasks()
	{
		return _downloadManager.hasTasks() || _loadManager.hasTasks();
	}
	
	/**
	 * The single path into the download queue, used by getImage and saveImage.
	 */
	private void downloadImage(String destination, String webUrl, ImageView view, Context currentContext, boolean scaleImage)
	{
		DownloadImageTaskParameters params = new DownloadImageTaskParameters();
		params.destination = destination;
		params.url = webUrl;
		params.view = view;
		params.uiContext = currentContext;
		params.scaleImage = scaleImage;
		_downloadManager.addTask(params);
	}

	/**
	 * Depth-first delete of a folder's contents; the caller deletes the folder itself afterwards.
	 */
	private void deleteChildren(File vehicleFolder) 
	{
		String[] children = vehicleFolder.list();
		
		File child;
		for(String childString : children)
		{
			child = new File(vehicleFolder.getAbsolutePath()+"/"+childString);
			if(child.isDirectory())
			{
				deleteChildren(child);
				child.delete();
			}
			else
			{
				child.delete();
			}
		}
	}

	/**
	 * Thumbnail requests go to their own queue, which stopAllImageTasks clears but hasTasks
	 * ignores.
	 */
	public void getThumbnailFromMedia(UploaderThumbnailRetrivalTaskParameters parameters) {
		_uploaderThumbnailRetrivalManager.addTask(parameters);
	}

}
