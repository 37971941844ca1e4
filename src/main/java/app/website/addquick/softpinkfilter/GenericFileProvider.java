/*
 * An empty FileProvider subclass, giving the app a provider class of its own.
 */
package app.website.addquick.softpinkfilter;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
