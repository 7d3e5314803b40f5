package com.samsung.sdraw;

// Stand-in for the S Pen SDK's internal ObjectInfo: an object on the canvas, passed through to listeners as is.
public class ObjectInfo {
}
