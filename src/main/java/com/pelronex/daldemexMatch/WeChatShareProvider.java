/*
 * Empty FileProvider subclass; all behavior comes from FileProvider.
 */
package com.pelronex.daldemexMatch;

import androidx.core.content.FileProvider;

public class WeChatShareProvider extends FileProvider {
}
