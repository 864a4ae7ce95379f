/*
 * Defines what a React host needs before it can start a JavaScript instance: where the entry
 * module and bundle come from, which runtime to build, how TurboModules and packages are supplied,
 * plus optional bindings and config. It also defines a hook for errors raised by the instance.
 * ReactHostDelegateBase implements it by holding constructor values and sending errors to a
 * caller-supplied lambda.
 */
package com.facebook.react.runtime

import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.fabric.ReactNativeConfig

@UnstableReactNativeAPI
public interface ReactHostDelegate {
  public val jsMainModulePath: String
  public val jsBundleLoader: JSBundleLoader
  public val jsRuntimeFactory: JSRuntimeFactory
  public val turboModuleManagerDelegateBuilder: ReactPackageTurboModuleManagerDelegate.Builder
  public val reactPackages: List<ReactPackage>
  public val bindingsInstaller: BindingsInstaller?
  public val reactNativeConfig: ReactNativeConfig

  public fun handleInstanceException(error: Exception)

  /**
   * Packages default to none, bindings to null and config to DEFAULT_CONFIG, so only the first
   * four values must be given.
   */
  @UnstableReactNativeAPI
  public class ReactHostDelegateBase(
      override val jsMainModulePath: String,
      override val jsBundleLoader: JSBundleLoader,
      override val jsRuntimeFactory: JSRuntimeFactory,
      override val turboModuleManagerDelegateBuilder:
          ReactPackageTurboModuleManagerDelegate.Builder,
      override val reactPackages: List<ReactPackage> = emptyList(),
      override val bindingsInstaller: BindingsInstaller? = null,
      override val reactNativeConfig: ReactNativeConfig = ReactNativeConfig.DEFAULT_CONFIG,
      private val exceptionHandler: (Exception) -> Unit = {}
  ) : ReactHostDelegate {
    // With the default handler, the error is silently dropped.
    override fun handleInstanceException(error: Exception) {
      exceptionHandler(error)
    }
  }
}
