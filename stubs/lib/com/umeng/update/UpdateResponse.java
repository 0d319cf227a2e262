// Stand-in for the Umeng update SDK (update service): an update description; none is ever offered.
package com.umeng.update;

public class UpdateResponse {
}
