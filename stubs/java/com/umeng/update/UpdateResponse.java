// Stand-in for the Umeng update service's answer (the service is not served); it carries nothing.
package com.umeng.update;

public class UpdateResponse {
}
