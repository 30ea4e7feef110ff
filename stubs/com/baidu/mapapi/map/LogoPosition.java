// Stand-in for the Baidu map SDK's LogoPosition (not served).
package com.baidu.mapapi.map;

public enum LogoPosition {
    logoPostionleftBottom,
    logoPostionleftTop,
    logoPostionRightTop,
    logoPostionRightBottom
}
