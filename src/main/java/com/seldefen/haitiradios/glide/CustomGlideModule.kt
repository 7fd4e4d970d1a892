/*
 * Registers a Glide model loader at startup so a Firebase StorageReference can be given to Glide
 * directly and its bytes fetched as an InputStream by FirebaseImageLoader.
 */
package com.seldefen.haitiradios.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.StorageReference
import java.io.InputStream

/**
 * Glide's annotation processor finds this class, so app code never references it.
 */
@Suppress("unused")
@GlideModule
class CustomGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)

        // Load StorageReference images as InputStreams (model loaders go through append, not register)
        registry.append(
            StorageReference::class.java,
            InputStream::class.java,
            FirebaseImageLoader.Factory()
        )
    }
}
