package com.prirotia.XiaoKa.auth

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.AndroidViewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// SKELETON: replaced by the sign-in work
@Composable fun LoginScreen(navController: NavHostController, authVm: AuthViewModel) {}
@Composable fun UpdateGateScreen(navController: NavHostController, downloadUrl: String) {}
@Composable internal fun LoginSmsPage(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {}
@Composable internal fun LoginPwdPage(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {}
@Composable internal fun LoginCodePage(nav: NavController, subNav: NavHostController, vm: AuthViewModel, mobile: String) {}
@Composable internal fun BindPhonePage(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {}
@Composable internal fun BindCodePage(nav: NavController, subNav: NavHostController, vm: AuthViewModel, mobile: String) {}
@Composable internal fun PrimaryButtonImage(text: String, enabled: Boolean, height: Dp, onClick: () -> Unit) {}
@Composable internal fun SecondaryGrayButton(text: String, height: Dp, onClick: () -> Unit) {}
