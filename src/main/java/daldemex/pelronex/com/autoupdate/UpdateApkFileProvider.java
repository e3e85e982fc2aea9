/*
 * Subclasses FileProvider without any changes, so it behaves exactly like FileProvider.
 */
package daldemex.pelronex.com.autoupdate;

import androidx.core.content.FileProvider;

public class UpdateApkFileProvider extends FileProvider {
}
