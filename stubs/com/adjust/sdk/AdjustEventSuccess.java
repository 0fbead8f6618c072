// Stand-in for the Adjust SDK (attribution; it would send traffic and is not used here).
// No tracking reply ever arrives, so nothing creates one.
package com.adjust.sdk;

public class AdjustEventSuccess {
}
