package me.welnebex.fanflix.tv2
