package de.meldador.app.ui.screens

import de.meldador.app.data.PhotoEntry
import de.meldador.app.data.PhotoPose

/** Sort photos by pose in the order of PhotoPose.entries. */
class PhotoPoseComparator : Comparator<PhotoEntry> {
    /** Order by pose position. */
    override fun compare(left: PhotoEntry, right: PhotoEntry): Int =
        PhotoPose.entries.indexOf(left.pose).compareTo(PhotoPose.entries.indexOf(right.pose))
}
