/*
 * Uploads the current toon's zip from zipLocation to Google Drive on a background thread. If no
 * Google account name is stored, it only asks ToonManager to pick an account. Otherwise it makes
 * sure a Drive folder id is saved in the user's private BaasBox scope, then inserts a new zip or
 * updates the one whose id is in skyToon.cloudZipOnDriveId, retrying failed transfers up to four
 * attempts. It reads and writes ToonManager state directly: tinydb, skyToon, the retry counter,
 * aToonUploading and retryAction.
 */
package com.alroza.soundwand;

import com.baasbox.android.BaasUser;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.FileDriver;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;

class ToonManagerZipToDriveJob implements AsyncJob.OnBackgroundJob{
	final ToonManager toonManager;
	ToonManagerZipToDriveJob(ToonManager toonManager){
		this.toonManager = toonManager;
	}
	@Override
	public void doOnBackground() {
		boolean toonAlreadyOnDrive ,addSkyToPrivate;
		String skyFolderID;
		File theFile;
		
		String googleEmail = toonManager.tinydb.getString("googleAccountName");
		// An empty stored name means no account has been chosen; this run uploads nothing.
		if (googleEmail.equals("")){
			toonManager.pickUserAccount();
		}else{
			FileDriver drive = new FileDriver(googleEmail , toonManager.context);

			// The folder is created once and its id is saved under "SkyFolderID"; later runs read
			// that id back instead of creating another folder.
			addSkyToPrivate = !toonManager.getCurrentUser().getScope(BaasUser.Scope.PRIVATE).contains("SkyFolderID");
			toonAlreadyOnDrive = !toonManager.skyToon.cloudZipOnDriveId.equals("");
			
			if (addSkyToPrivate){
				skyFolderID = drive.insertFolder("ToonHiveProjects", null).getId();
				toonManager.getCurrentUser().getScope(BaasUser.Scope.PRIVATE).put("SkyFolderID", skyFolderID);
			}else{
				skyFolderID = toonManager.getCurrentUser().getScope(BaasUser.Scope.PRIVATE).getString("SkyFolderID");
			}
			
			// Reset on each run. A null result counts as a failure: attempts 2–4 each wait 2000 ms
			// first, and the pass after a fourth failure finds the count at 4, sets retryAction to
			// 600 and returns without storing an id.
			toonManager.uploadZipRetryCount = 0;
			try {
				
				String zipFileTitle = "ZippedToon" + toonManager.skyToon.id + ".zip";
				String zipFileDescription = toonManager.skyToon.id;
				
				if (!toonAlreadyOnDrive){
					
					// upload a new zip, at most 4 attempts
					do{
						if (toonManager.uploadZipRetryCount>=4){
							toonManager.retryAction = 600;
							return;
						}
						
						toonManager.aToonUploading = true;
						toonManager.uploadZipRetryCount++;
						if (toonManager.uploadZipRetryCount>1)
							toonManager.sleepThread(2000);

						theFile = drive.insertFileBig(zipFileTitle, toonManager.skyToon.description, skyFolderID, "application/zip", toonManager.zipLocation , toonManager.new CustomProgressListener());

					}while(theFile==null);
					// Storing the new id sends the next run down the update branch.
					drive.grantAnyonePermissionToRead(theFile.getId());

					toonManager.skyToon.cloudZipOnDriveId = theFile.getId();
				}
				else{
					// replace the existing zip, at most 4 attempts
					do{
						if (toonManager.uploadZipRetryCount>=4){
							toonManager.retryAction = 600;
							return;
						}

						toonManager.aToonUploading = true;
						toonManager.uploadZipRetryCount++;
						if (toonManager.uploadZipRetryCount>1)
							toonManager.sleepThread(2000);

						theFile = drive.updateFile(toonManager.skyToon.cloudZipOnDriveId, zipFileTitle, toonManager.skyToon.description ,"application/zip", toonManager.zipLocation ,false, toonManager.new CustomProgressListener());
					}while (theFile==null);
					
					if (theFile.getId().equals( toonManager.skyToon.cloudZipOnDriveId ))
						;
			
				}
				
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			
		}
		
	}
	
}
