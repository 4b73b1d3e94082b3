package com.prirotia.XiaoKa.h5

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.auth.AuthViewModel
import com.prirotia.XiaoKa.chat.ChatViewModel

// SKELETON: replaced by the sign-in work
@Composable
fun WebViewScreen(navController: NavHostController, url: String, authVm: AuthViewModel, chatVm: ChatViewModel) {}
