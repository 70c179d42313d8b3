// Stand-in for the Vungle SDK's Orientation: how an ad may be turned.
package com.vungle.publisher;

public enum Orientation {
    autoRotate
}
