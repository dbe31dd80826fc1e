package com.aldenex.infra.fileSystem;

import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.data.MediaFile;
import com.aldenex.infra.logic.AppLogic;
import com.aldenex.infra.utils.Utils;

import java.io.File;
import java.util.Vector;

/**
 * Manages the device file system.
 */
public class DeviceFileSystemManager {
	/**
	 * Lazily created single instance; getInstance is synchronized so two first calls at once still
	 * create only one object.
	 */
	private static DeviceFileSystemManager s_instance = null;
	
	private DeviceFileSystemManager() {
		
	}
	
	public static synchronized DeviceFileSystemManager getInstance() {
		if (s_instance == null) {
			s_instance = new DeviceFileSystemManager();
		}
		
		return s_instance;
	}
	
	/**
     * Create files list according to the recieved folder path and files mode.
     * 
     * @param folderPath - The folder path to get files from.
     * @param filesMode - The files mode.
     * @param mediaFileList - The vector to fill with the files list.
     * @throws Throwable 
     */
	public void createMediaFileList(String folderPath, String filesMode, Vector<MediaFile> mediaFileList) throws Throwable {
		StringBuffer tempFilePath = null;
		
		// Get the folder connection
		File folderConnection = Utils.openFileConnection(folderPath, true);
		
		// Check that the folder exists and is a directory
		if (folderConnection.exists() && folderConnection.isDirectory()) {
			// Get the folder recieved.
			String[] filesList = folderConnection.list();
							
			// Insert the files list to the vector.
			int dotPosition = 0;
			String tempElement = null;
			int e = filesList.length;		
			String fileType = null;
			String currentFileMode = null;
			
			// Each entry name is appended straight onto folderPath, so the caller must pass the
			// folder path with its trailing separator.
			for (int pos = 0; pos < e; pos++) {
				tempElement = filesList[pos];
				tempFilePath = new StringBuffer(folderPath).append(tempElement).append(File.separator);
				File cuurentFileConnection = new File(tempFilePath.toString());
				
				if (cuurentFileConnection.exists() && cuurentFileConnection.isDirectory()) {
					MediaFile mediaFile = new MediaFile(null, tempElement, tempFilePath.toString(), 
																 							 0, MediaFile.MODE.FOLDER); 
					// Folders go to the front and files to the end, so all folders list before
					// files, and folders come out in reverse listing order.
					mediaFileList.insertElementAt(mediaFile, 0);
					Utils.debug("Added folder (" + tempElement + ")");
				} else {				
					dotPosition = tempElement.lastIndexOf('.');
					// No dot, or a dot only at index 0 (e.g. ".jpg"), means no extension, and the
					// file is skipped.
					if (dotPosition > 0) {
						fileType = tempElement.substring(tempElement.lastIndexOf('.') + 1, tempElement.length()).toLowerCase();
						// The extension is lowercased before the lookup, so SUPPORTED_FILE_TYPES
						// keys must be lowercase; an unknown type gives null and the file is
						// skipped.
						currentFileMode = ActivityManager.APP_GUI_PARAMS.SUPPORTED_FILE_TYPES.get(fileType);
						
						if (currentFileMode != null && currentFileMode.equals(filesMode)) {
							MediaFile mediaFile = new MediaFile(null, tempElement, new StringBuffer(folderPath).append(tempElement).toString(), 
															    0, MediaFile.getFileMode(filesMode));
							// Files whose path is already a key in the uploaded-files map are
							// still listed, but marked disabled.
							mediaFile.setIsDisabled(AppLogic.s_uploadedFilesPath.containsKey(mediaFile.getPath()));
							mediaFileList.addElement(mediaFile);
							Utils.debug("Added file (" + tempElement + ")");
						}
					}
				}
			}
		}
	}
}
