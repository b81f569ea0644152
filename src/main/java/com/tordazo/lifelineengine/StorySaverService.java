/*
 * Runs save and load requests for player data on the IntentService worker thread, choosing the
 * operation from the intent's data string and reading the file name from the "assetPath" extra. A
 * save checks that a file in app-private storage deserializes as PlayerData before renaming it to
 * save.bin. A load reads save.bin, falls back to a new PlayerData when the file is missing or
 * unreadable, and passes the result to StoryData.initWithSaveFile.
 */
package com.tordazo.lifelineengine;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

public class StorySaverService extends IntentService {
    String TEMP_SAVE = "temp_save.bin";
    String SAVE_FILE = "save.bin";

    public StorySaverService() {
        super("StorySaverService");
    }

    public StorySaverService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = "";
        try {
            // A missing data string leaves action empty, so the switch ends without work; an
            // unknown action likewise matches no case.
            if (intent.getDataString() != null) {
                action = intent.getDataString();
            }
        }catch (Exception  e){
            Log.d("SAVERSERVICE", "problem with intent action ");
            e.printStackTrace();
        }
        Log.d("SAVERSERVICE", "INTENT CALLED WITH:" + action);
        switch (action) {
            case "save":
                String assetPathSave = intent.getStringExtra("assetPath");
                save(assetPathSave);
                break;
            case "load":
                String assetPathLoad = intent.getStringExtra("assetPath");
                load(assetPathLoad);
                break;
            case "":
                //intent has no action (null)
                break;
        }

    }

    private void save(String assetPath) {

        Log.d("SAVERSERVICE", "SAVE PLAYER DATA BEGIN");
        boolean wasOK = true;
        //assetPath is a temp file; it replaces the save file only if it reads back as PlayerData

        try (FileInputStream fis = openFileInput(assetPath);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // The object is read only to prove the file is complete and of the right type; an
            // IOException or ClassNotFoundException leaves save.bin untouched.
            PlayerData test = (PlayerData) is.readObject();
        }catch (ClassNotFoundException | IOException exception) {
            Log.d("SAVERSERVICE", "Problem on verifiying the playerdata");
            exception.printStackTrace();
            wasOK = false;
        }

        if(wasOK) {
            File dir = getFilesDir();
            File oldNameFile = new File(dir, assetPath);
            File newNameFile = new File(dir, SAVE_FILE);
            // Moves the verified file to the save.bin name within getFilesDir().
            oldNameFile.renameTo(newNameFile);
        }


        if(wasOK) {
            //Now we can safely delete the temp file
            deleteFile(assetPath);

        }

        Log.d("SAVERSERVICE", "SAVE PLAYER DATA END RESULT : " + wasOK);

        sendSaveResultIntent(wasOK);

    }

    private void sendSaveResultIntent(boolean result) {
    }


    private void sendPlayerDataIntent(boolean result, PlayerData p){
        StoryData.getInstance(StorySaverService.this).initWithSaveFile(p);
    }

    private void load(String assetPath) {
        Log.d("SAVERSERVICE", "LOAD PLAYER DATA BEGIN");
        PlayerData p;
        boolean wasOk = true;
        try (FileInputStream fis = openFileInput(SAVE_FILE);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            p = (PlayerData) is.readObject();
        }catch (FileNotFoundException f){
            Log.d("SAVERSERVICE", "PROBLEM LOADING PLAYER DATA - FILE NOT FOUND");
            f.printStackTrace();
            p = new PlayerData(this);
        }catch (ClassNotFoundException | IOException exception) {
            Log.d("SAVERSERVICE", "Problem Loading playerdata");
            exception.printStackTrace();
            Log.d("SAVERSERVICE", "CREATING NEW PLAYER DATA DUE TO ERROR");
            p = new PlayerData(this);
            wasOk = false;
        }
        if(wasOk){
            //Now we can safely delete every file except the save file
            File[] files = getFilesDir().listFiles();
            // Example: with save.bin and temp_save.bin present, temp_save.bin is deleted; the name
            // match ignores case.
            for(File f : files){
                if( !f.getName().equalsIgnoreCase(SAVE_FILE) ) {
                    deleteFile(f.getName());
                }
            }

        }

        Log.d("SAVERSERVICE", "LOAD PLAYER DATA END RESULT : " + wasOk);
        // The PlayerData is handed to StoryData in both the success and the fallback cases.
        sendPlayerDataIntent(wasOk, p);
    }

}
