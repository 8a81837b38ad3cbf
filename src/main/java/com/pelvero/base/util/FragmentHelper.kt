package com.pelvero.base.util

import android.os.Handler
import android.os.Looper
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.appNew.R

/**
 * Fragment管理助手类
 * 专用于管理WebView容器中的Fragment切换
 *
 * Class to handle fragment such as fragment add , remove , show and hide
 *
 * @param fragmentManager FragmentManager实例，通常为AppCompatActivity.getSupportFragmentManager()
 * @param containerId WebView容器的ID，默认为R.id.webview_container
 */
class FragmentHelper(
    private val fragmentManager: FragmentManager,
    @IdRes private val containerId: Int = R.id.webview_container
) {

    /**
     * 存储Fragment tag和Fragment实例的映射关系
     */
    private val fragmentMap: MutableMap<String, Fragment> = mutableMapOf()

    /**
     * 当前显示的Fragment
     */
    private var currentShowFragment: Fragment? = null

    companion object {
        // 静态工厂方法，方便Java调用
        @JvmStatic
        fun newInstance(fragmentManager: FragmentManager): FragmentHelper {
            return FragmentHelper(fragmentManager, R.id.webview_container)
        }
    }

    /**
     * 获取当前显示的Fragment
     *
     * @return 当前显示的Fragment，如果没有则返回null
     * Return the current showing fragment, if not, it will be null
     */
    fun getCurrentFragment(): Fragment? {
        return currentShowFragment
    }

    /**
     * 获取当前显示Fragment的tag
     *
     * @return 当前Fragment的tag，如果没有则返回null
     * Return the current fragment tag, if not, it will be null
     */
    fun getCurrentTag(): String? {
        return currentShowFragment?.tag
    }

    /**
     * 判断是否存在指定tag的Fragment
     *
     * @param tag Fragment的唯一标识
     * @return true-存在，false-不存在
     * Judge if the tag exists, true if it exist
     */
    fun hasTag(tag: String): Boolean {
        return fragmentMap.containsKey(tag)
    }

    /**
     * 根据tag获取Fragment
     *
     * @param tag Fragment的唯一标识
     * @return 对应tag的Fragment，如果不存在则返回null
     * Return the fragment which the tag had used, if tag does not exist, return null
     */
    fun getFragment(tag: String): Fragment? {
        return fragmentMap[tag]
    }

    /**
     * 显示默认的第一个Fragment
     * 在所有Fragment添加完成后调用，用于初始化显示
     *
     * Show the first fragment in the collection
     */
    fun showFirstFragment() {
        // mutableMapOf keeps insertion order, so this is the fragment added first. Other fragments
        // were hidden when added, so only this one is shown. Plain commit() throws
        // IllegalStateException once the manager's state is saved.
        val firstFragment = fragmentMap.values.firstOrNull()
        if (firstFragment != null) {
            fragmentManager.beginTransaction()
                .show(firstFragment)
                .commit()
            currentShowFragment = firstFragment
        }
    }

    /**
     * 添加Fragment，并在commit时隐藏它
     * Chinese: 当添加fragment后，立即隐藏它
     *
     * @param tag Fragment的唯一标识
     * @param fragment 要添加的Fragment
     * Add the tag and fragment to the HashMap, hide the fragment after commit
     */
    fun addFragment(tag: String, fragment: Fragment) {
        // A duplicate tag is ignored: the first fragment registered under a tag stays, and the new
        // instance is never added.
        if (!fragmentMap.containsKey(tag)) {
            // The map is updated at once, while the transaction runs asynchronously. hasTag can
            // therefore be true before the fragment is attached.
            fragmentMap[tag] = fragment
            fragmentManager.beginTransaction()
                .add(containerId, fragment, tag)
                .hide(fragment) // 添加后立即隐藏
                .commitAllowingStateLoss()
        }
    }

    /**
     * 显示指定tag的Fragment，隐藏其他所有Fragment
     *
     * @param tag 要显示的Fragment的tag
     * Show the fragment using the given tag, the other fragment will be hidden
     */
    fun showFragment(tag: String) {
        val show = fragmentMap[tag]
        if (show != null) {
            // 检查FragmentManager是否处于允许执行事务的状态
            if (!fragmentManager.isDestroyed) {
                // The transaction is created now even when its contents and commit are deferred to
                // the posted block.
                val ft = fragmentManager.beginTransaction()
                // 检查是否处于保存状态
                if (fragmentManager.isStateSaved) {
                    // 如果处于保存状态，使用延迟执行
                    // Until this block runs, getCurrentFragment still returns the previous
                    // fragment.
                    Handler(Looper.getMainLooper()).post {
                        executeFragmentTransaction(ft, show)
                    }
                } else {
                    executeFragmentTransaction(ft, show)
                }
            }
        }
    }

    /**
     * 执行Fragment显示/隐藏事务
     */
    private fun executeFragmentTransaction(ft: FragmentTransaction, show: Fragment) {
        // 隐藏全部
        hideAll(ft)
        // 再show
        ft.show(show)
        // 使用 commitAllowingStateLoss() 避免 IllegalStateException
        ft.commitAllowingStateLoss()
        currentShowFragment = show
    }

    /**
     * 隐藏指定tag的Fragment
     *
     * @param tag 要隐藏的Fragment的tag
     * Hide the fragment which have same tag with the parameter
     */
    fun hideFragment(tag: String?) {
        // A null tag finds no entry, so the call does nothing.
        val hide = fragmentMap[tag]
        if (hide != null) {
            fragmentManager.beginTransaction()
                .hide(hide)
                .commit()
            if (hide == currentShowFragment) {
                currentShowFragment = null
            }
        }
    }

    /**
     * 隐藏所有已添加的Fragment
     * Hide all of fragments in current manager
     */
    fun hideAllFragment() {
        val hideAllTransaction = fragmentManager.beginTransaction()
        hideAll(hideAllTransaction)
        hideAllTransaction.commit()
    }

    /**
     * 隐藏所有Fragment的辅助方法
     */
    private fun hideAll(hideAllTransaction: FragmentTransaction) {
        for (fragment in fragmentMap.values) {
            hideAllTransaction.hide(fragment)
        }
        // This clears currentShowFragment before the transaction is committed. Callers that show a
        // fragment must set it again afterwards.
        currentShowFragment = null
    }

    /**
     * 删除指定tag的Fragment
     *
     * @param tag 要删除的Fragment的tag
     * Remove the fragment which uses tag from activity and delete it from collection
     */
    fun removeFragment(tag: String) {
        val remove = fragmentMap[tag]
        if (remove != null) {
            fragmentManager.beginTransaction()
                .remove(remove)
                .commit()
            // The entry leaves the map right after the removal is queued, so hasTag turns false
            // before the fragment is detached.
            fragmentMap.remove(tag)
            if (remove == currentShowFragment) {
                currentShowFragment = null
            }
        }
    }

    /**
     * 删除所有已添加的Fragment
     * Remove all of fragments in current manager
     */
    fun removeAllFragment() {
        val removeAllTransaction = fragmentManager.beginTransaction()
        // With an empty map this commits an empty transaction.
        for (fragment in fragmentMap.values) {
            removeAllTransaction.remove(fragment)
        }
        removeAllTransaction.commit()
        fragmentMap.clear()
        currentShowFragment = null
    }
}
