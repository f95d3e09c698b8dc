package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import com.velvetro.ccframework.symptomchecker.data.content.SCImage

import de.hdodenhof.circleimageview.CircleImageView

class CCImageAdapter(private val mDataset: List<SCImage>,
                     private val contentProvider: SCContentProvider,
                     private val listener: CCImageAdapter.OnItemClickListener
)
    : RecyclerView.Adapter<CCImageAdapter.ViewHolder>() {


    /**
     * Receives the SCImage bound to the clicked row.
     */
    interface OnItemClickListener {
        fun onItemClick(mImage: SCImage)
    }

    /**
     * Inner, so bind can reach the adapter's contentProvider.
     */
    inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mImageView: CircleImageView = itemView.findViewById (R.id.image)

        fun bind(mImage: SCImage, listener: OnItemClickListener) {
            // A null imageref is passed on as an empty string.
            contentProvider.setRoundedApiDrawable(mImage.imageref ?: "", mImageView)

            // The listener is reattached on each bind, so a recycled holder reports the image it
            // currently shows.
            itemView.setOnClickListener { listener.onItemClick(mImage) }
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): CCImageAdapter.ViewHolder {
        // create a new view
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.ac_row_image,
                        parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.bind(mDataset[position], listener)


    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        // The count comes straight from mDataset, and rows index it by position.
        return mDataset.size
    }

    companion object {
        private val TAG = "CCImageAdapter"
    }
}
