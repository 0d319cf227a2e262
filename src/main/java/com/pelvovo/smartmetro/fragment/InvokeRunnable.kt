package com.pelvovo.smartmetro.fragment

/**
 * 便于以 Runnable 执行 () -> Any 函数
 */
internal class InvokeRunnable(private val function:()->Any):Runnable{
    /**
     * The function's return value is discarded.
     */
    override fun run() {
        function.invoke()
    }
}
