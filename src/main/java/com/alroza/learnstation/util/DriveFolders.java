package com.alroza.learnstation.util;

// Holder for the user's Drive folder ids; ToonViewer only declares a field of it.
public class DriveFolders {
}
