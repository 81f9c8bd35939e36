/*
 * Hosts the whole navigation UI: a Compose scaffold whose bottom tab bar and NavDisplay are both
 * driven by one LookCamNavigator. The entry provider maps each route type to its screen composable
 * and hands each screen what it needs from the navigator: usually a goBack lambda, the shared
 * navigator.state, the navigator itself and the onUiEvent sink. toDecoratedEntries turns the
 * navigator's back stack into entries for NavDisplay. The current route and tab decide whether the
 * bar is drawn and which item is highlighted. Route or tab changes are reported outward through
 * onDestinationChanged, and page changes animate with the two horizontal slide transforms at the
 * end of the file.
 */
package com.pelvivio.look_cam.navigation

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.about.AboutRouteEntry
import com.pelvivio.look_cam.ui.cloud.buy.CloudBuyRouteEntry
import com.pelvivio.look_cam.ui.cloud.delete.CloudDeleteRouteEntry
import com.pelvivio.look_cam.ui.cloud.files.CloudFilesRouteEntry
import com.pelvivio.look_cam.ui.cloud.history.CloudHistoryRouteEntry
import com.pelvivio.look_cam.ui.cloud.playback.CloudPlaybackRouteEntry
import com.pelvivio.look_cam.ui.cloud.player.CloudVideoPlayerRouteEntry
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageRouteEntry
import com.pelvivio.look_cam.ui.device.DeviceRouteEntry
import com.pelvivio.look_cam.ui.device.add.AddDeviceLanRouteEntry
import com.pelvivio.look_cam.ui.device.add.AddDeviceMenuRouteEntry
import com.pelvivio.look_cam.ui.device.add.AddDeviceRouteEntry
import com.pelvivio.look_cam.ui.device.add.WifiConfigRouteEntry
import com.pelvivio.look_cam.ui.device.add.ble.BleConfigRouteEntry
import com.pelvivio.look_cam.ui.device.add.ble.BleWifiConfigRouteEntry
import com.pelvivio.look_cam.ui.device.detail.DeviceDetailRouteEntry
import com.pelvivio.look_cam.ui.device.live.LiveViewRouteEntry
import com.pelvivio.look_cam.ui.device.multi.MultiPreviewRouteEntry
import com.pelvivio.look_cam.ui.device.playback.DeviceFilePlaybackRouteEntry
import com.pelvivio.look_cam.ui.device.settings.DeviceSettingsRouteEntry
import com.pelvivio.look_cam.ui.device.settings.alarm.AlarmSettingsRouteEntry
import com.pelvivio.look_cam.ui.device.settings.ir.IrSettingsRouteEntry
import com.pelvivio.look_cam.ui.device.settings.password.DevicePasswordRouteEntry
import com.pelvivio.look_cam.ui.device.settings.sd.SdCardSettingsRouteEntry
import com.pelvivio.look_cam.ui.download.DownloadCenterRouteEntry
import com.pelvivio.look_cam.ui.media.preview.LocalMediaPreviewRouteEntry
import com.pelvivio.look_cam.ui.message.MessageRouteEntry
import com.pelvivio.look_cam.ui.more.MoreRouteEntry
import com.pelvivio.look_cam.ui.more.language.LanguageOptions
import com.pelvivio.look_cam.ui.more.language.LanguageRouteEntry
import com.pelvivio.look_cam.ui.more.logs.LogCompassRouteEntry
import com.pelvivio.look_cam.ui.more.logs.LogViewerRouteEntry
import com.pelvivio.look_cam.ui.photos.PhotosRouteEntry
import com.pelvivio.look_cam.ui.photos.legacy.PhotosLegacyRouteEntry
import com.pelvivio.look_cam.ui.privacy.PrivacyRouteEntry
import com.pelvivio.look_cam.ui.videos.SdVideoRouteEntry
import com.pelvivio.look_cam.ui.webview.WebViewRouteEntry

/**
 * All four tween specs in the forward and back transforms use this value, so enter and exit in
 * both directions last the same 300 ms. Changing it retimes every page transition at once.
 */
private const val NAVIGATION_TRANSITION_DURATION_MILLIS = 300

/**
 * Reads route, tab and back-stack state from the navigator on each composition and keeps no
 * navigation state of its own. Every push, pop and tab switch made here goes through the
 * navigator.
 */
@Composable
fun LookCamNavigationHost(
	navigator: LookCamNavigator,
	onDestinationChanged: (route: LookCamRoute, selectedTab: LookCamTopLevelTab) -> Unit,
	onUiEvent: (UiEvent) -> Unit,
) {
	// Read once per composition and used both for the LaunchedEffect key and by showBottomBar. In
	// a given composition, bar visibility and the reported destination therefore refer to the same
	// route.
	val currentRoute = navigator.currentRoute
	// Compared with each bottom item's tab to choose the highlighted item, and passed with the
	// route to onDestinationChanged.
	val currentTab = navigator.currentTopLevelTab
	// Fixed height of the tab row only. The system navigation-bar inset is added below the row by
	// a separate spacer, so this value does not include it.
	val bottomNavBarContentHeight = dimensionResource(R.dimen.bottom_nav_bar_content_height)
	// Applied to every tab icon, so all items share one icon size whatever the drawable's
	// intrinsic size.
	val bottomNavItemIconSize = dimensionResource(R.dimen.bottom_nav_item_icon_size)
	
	// Builds the lookup from route type to screen that toDecoratedEntries uses, and each entry<T>
	// block receives the typed route instance. Most screens get onBack or onNavigateUp wired to
	// navigator.goBack(). Screens that also take the navigator or navigator.state can push routes
	// or read shared navigation state. The five tab home routes (device, photos, videos, message,
	// more) get no back lambda at all.
	val navDestinations = entryProvider {
		/**********************************************************************
		 * 设备
		 **********************************************************************/
		// 首页导航
		entry<DeviceHomeRoute> { route ->
			DeviceRouteEntry(route, navigator, onUiEvent)
		}
		// 添加设备目录选择界面
		entry<AddDeviceMenuRoute> { route ->
			AddDeviceMenuRouteEntry(
				route = route,
				onNavigateUp = { navigator.goBack() },
				navigator = navigator,
			)
		}
		// 添加设备界面
		entry<AddDeviceRoute> { route ->
			AddDeviceRouteEntry(route, navigator, { navigator.goBack() }, onUiEvent)
		}
		// 局域网搜索设备界面
		entry<AddDeviceLanRoute> { route ->
			AddDeviceLanRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				navigator = navigator,
				onUiEvent = onUiEvent,
			)
		}
		// WiFi 配网界面
		entry<WifiConfigRoute> { route ->
			WifiConfigRouteEntry(
				route = route,
				navigationState = navigator.state,
				onNavigateUp = { navigator.goBack() },
				navigator = navigator,
				onUiEvent = onUiEvent,
			)
		}
		// BLE 配网界面
		entry<BleConfigRoute> { route ->
			BleConfigRouteEntry(
				route = route,
				onNavigateUp = { navigator.goBack() },
				navigator = navigator,
			)
		}
		// BLE 配网编辑界面
		entry<BleWifiConfigRoute> { route ->
			BleWifiConfigRouteEntry(
				route = route,
				navigationState = navigator.state,
				onNavigateUp = { navigator.goBack() },
				navigator = navigator,
			)
		}
		// 设备设置界面
		entry<DeviceSettingsRoute> { route ->
			DeviceSettingsRouteEntry(
				route = route,
				navigationState = navigator.state,
				onNavigateUp = { navigator.goBack() },
				navigator = navigator,
				onUiEvent = onUiEvent,
			)
		}
		// 设备密码界面
		entry<DevicePasswordRoute> { route ->
			DevicePasswordRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				navigator = navigator,
				onUiEvent = onUiEvent,
			)
		}
		// SD 卡设置界面
		entry<SdCardSettingsRoute> { route ->
			SdCardSettingsRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				navigator = navigator,
				onUiEvent = onUiEvent,
			)
		}
		// 红外灯设置界面
		entry<IrSettingsRoute> { route ->
			IrSettingsRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				navigator = navigator,
				onUiEvent = onUiEvent,
			)
		}
		// 设备报警设置界面
		entry<AlarmSettingsRoute> { route ->
			AlarmSettingsRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				navigator = navigator,
				onUiEvent = onUiEvent,
			)
		}
		// 设备详情界面
		entry<DeviceDetailRoute> { route ->
			DeviceDetailRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		
		/**********************************************************************
		 * 关于
		 **********************************************************************/
		// 关于界面
		entry<AboutRoute> {
			// The route argument is not used here, so the About screen gets only a back action and
			// the UI event sink.
			AboutRouteEntry(
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		
		/**********************************************************************
		 * 语言
		 **********************************************************************/
		// 语言选择
		entry<LanguageRoute> {
			// Selecting a language first switches to the More tab with replaceAllHistory = true
			// and only then applies the tag through LanguageOptions.apply. The history is
			// therefore already rebuilt around the More tab when the new language takes effect.
			// Back from this page is a plain goBack.
			LanguageRouteEntry(
				onNavigateUp = { navigator.goBack() },
				onLanguageSelected = { selectedTag ->
					navigator.selectTopLevel(LookCamTopLevelTab.More, replaceAllHistory = true)
					LanguageOptions.apply(selectedTag)
				},
			)
		}
		
		/**********************************************************************
		 * 隐私
		 **********************************************************************/
		// 隐私界面
		entry<PrivacyRoute> {
			// As with About, the route argument is unused, and the screen receives only back
			// handling and the UI event sink.
			PrivacyRouteEntry(
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		
		/**********************************************************************
		 * 日志
		 **********************************************************************/
		// 日志入口界面
		entry<LogCompassRoute> {
			// onNavigate is a method reference to navigator.navigate, so this screen can push
			// routes without holding the navigator itself.
			LogCompassRouteEntry(
				onBack = { navigator.goBack() },
				onNavigate = navigator::navigate,
				onUiEvent = onUiEvent,
			)
		}
		
		// 日志详情界面
		entry<LogViewerRoute> { route ->
			LogViewerRouteEntry(
				route = route,
				onBack = { navigator.goBack() },
			)
		}
		
		/**********************************************************************
		 * 云平台
		 **********************************************************************/
		// 云存储界面
		entry<CloudStorageRoute> { route ->
			CloudStorageRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		// 云存储历史界面
		entry<CloudHistoryRoute> { route ->
			CloudHistoryRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		// 云存储录像回放界面
		entry<CloudPlaybackRoute> { route ->
			CloudPlaybackRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		// 云存储视频播放界面
		entry<CloudVideoPlayerRoute> { route ->
			CloudVideoPlayerRouteEntry(
				route = route,
				onNavigateUp = { navigator.goBack() },
			)
		}
		
		/**********************************************************************
		 * 本地媒体
		 **********************************************************************/
		// 本地媒体预览界面
		entry<LocalMediaPreviewRoute> { route ->
			LocalMediaPreviewRouteEntry(
				route = route,
				navigationState = navigator.state,
				onNavigateUp = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		
		/**********************************************************************
		 * 云端
		 **********************************************************************/
		// 云端列表界面
		entry<CloudFilesRoute> { route ->
			CloudFilesRouteEntry(
				route = route,
				onNavigateUp = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		// 下载列表界面
		entry<DownloadCenterRoute> { route ->
			DownloadCenterRouteEntry(
				route = route,
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		// 删除云端文件界面
		entry<CloudDeleteRoute> { route ->
			CloudDeleteRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		
		/**********************************************************************
		 * 宫格预览
		 **********************************************************************/
		// 宫格预览界面
		entry<MultiPreviewRoute> { route ->
			MultiPreviewRouteEntry(
				route = route,
				onGoHome = { navigator.goBack() },
				navigator = navigator,
				onUiEvent = onUiEvent,
			)
		}
		
		/**********************************************************************
		 * 设备直播
		 **********************************************************************/
		// 设备直播界面
		entry<LiveViewRoute> { route ->
			LiveViewRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		
		/**********************************************************************
		 * 设备录像回放
		 **********************************************************************/
		// 设备录像回放界面
		entry<DeviceFilePlaybackRoute> { route ->
			DeviceFilePlaybackRouteEntry(
				route = route,
				onNavigateUp = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		
		/**********************************************************************
		 * 设备相册
		 **********************************************************************/
		// 首页导航
		entry<PhotosHomeRoute> { route ->
			PhotosRouteEntry(
				route = route,
				navigator = navigator,
				onUiEvent = onUiEvent,
			)
		}
		// 旧版相册界面
		entry<PhotosLegacyRoute> { route ->
			PhotosLegacyRouteEntry(
				route = route,
				navigator = navigator,
				onNavigateUp = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
		
		/**********************************************************************
		 * 设备视频
		 **********************************************************************/
		// 首页导航
		entry<VideosHomeRoute> { route ->
			SdVideoRouteEntry(route, navigator.state, onUiEvent)
		}
		
		/**********************************************************************
		 * 云平台购买
		 **********************************************************************/
		// 云平台购买界面
		entry<CloudBuyRoute> { route ->
			CloudBuyRouteEntry(
				route = route,
				state = navigator.state,
				onBack = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}

		/**********************************************************************
		 * 通知和消息
		 **********************************************************************/
		// 首页导航
		entry<MessageHomeRoute> { route ->
			MessageRouteEntry(route, navigator, onUiEvent)
		}

		/**********************************************************************
		 * 更多配置
		 **********************************************************************/
		// 首页导航
		entry<MoreHomeRoute> { route ->
			MoreRouteEntry(route, navigator, onUiEvent)
		}
		
		/**********************************************************************
		 * WebView 承载（嵌入式 H5 页面）
		 **********************************************************************/
		// Web 页面嵌入式展示界面
		entry<WebViewRoute> { route ->
			WebViewRouteEntry(
				route = route,
				navigationState = navigator.state,
				onNavigateUp = { navigator.goBack() },
				onUiEvent = onUiEvent,
			)
		}
	}
	
	// Keyed on the route's entryToken and the tab rather than on the route object. The callback
	// fires once after the first composition and again whenever either key changes. A new route
	// value that keeps the same token and tab does not fire it again.
	LaunchedEffect(currentRoute.entryToken, currentTab) {
		// Runs in the effect's coroutine after composition, with the route and tab captured by the
		// composition that launched it.
		onDestinationChanged(currentRoute, currentTab)
	}
	
	// 内层 NavDisplay 保留整屏骨架；正文沉浸交给各页面 innerPadding。
	val edgeToEdgeInsets = WindowInsets(0)
	
	// The Scaffold gets zero content insets, so innerPadding reserves room only for the bottom bar
	// when it is shown. Status and navigation bar insets are left to each page.
	Scaffold(
		bottomBar = {
			if (navigator.state.isBottomBarVisible &&
				LookCamNavRuntimeSpec.showBottomBar(currentRoute)
			) {
				// Stacks the tab row above an inset-sized spacer and paints the surface color
				// behind both, so the whole strip down to the screen edge reads as one bar.
				Column(
					modifier = Modifier
						.fillMaxWidth()
						.background(MaterialTheme.colorScheme.surface),
				) {
					// windowInsets = WindowInsets(0) keeps the NavigationBar from applying
					// system-bar insets inside its fixed-height row, because the spacer below
					// handles that inset. Zero tonal elevation keeps its color identical to the
					// Column's surface background.
					NavigationBar(
						modifier = Modifier
							.fillMaxWidth()
							.height(bottomNavBarContentHeight),
						containerColor = MaterialTheme.colorScheme.surface,
						tonalElevation = 0.dp,
						windowInsets = WindowInsets(0),
					) {
						// Item order and count come entirely from
						// LookCamNavRuntimeSpec.bottomNavItems. Exactly one item is highlighted
						// only when each tab appears once in that list and currentTab is among
						// them.
						LookCamNavRuntimeSpec.bottomNavItems.forEach { item ->
							val selected = item.tab == currentTab
							// A click calls selectTopLevel with the item's tab even when that tab
							// is already selected, so the navigator decides what a repeat tap
							// does. The icon has no content description, and alwaysShowLabel keeps
							// the text label visible beside it. The indicator uses primary at 14%
							// alpha, which shows selection as a faint tint behind the
							// primary-colored icon.
							NavigationBarItem(
								selected = selected,
								onClick = { navigator.selectTopLevel(item.tab) },
								icon = {
									Icon(
										painter = painterResource(item.iconRes),
										contentDescription = null,
										modifier = Modifier.size(bottomNavItemIconSize),
									)
								},
								label = {
									Text(
										text = stringResource(item.titleRes),
										maxLines = 1,
									)
								},
								alwaysShowLabel = true,
								colors = NavigationBarItemDefaults.colors(
									selectedIconColor = MaterialTheme.colorScheme.primary,
									selectedTextColor = MaterialTheme.colorScheme.primary,
									indicatorColor = MaterialTheme.colorScheme.primary
										.copy(alpha = 0.14f),
									unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
									unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
								),
							)
						}
					}
					// 导航区向下扩展：放行系统导航栏安全区，避免按钮条与导航栏之间露出背景
					Box(
						Modifier
							.fillMaxWidth()
							.windowInsetsBottomHeight(WindowInsets.navigationBars),
					)
				}
			}
		},
		contentWindowInsets = edgeToEdgeInsets,
	) { innerPadding ->
		Box(
			modifier = Modifier
				.fillMaxSize()
				.padding(innerPadding)
				.consumeWindowInsets(innerPadding),
			contentAlignment = Alignment.TopStart,
		) {
			// Entries are rebuilt from navigator.state on each composition, with navDestinations
			// turning back-stack keys into screens. Push and pop use different transforms.
			// Predictive back reuses the pop transform and ignores its lambda argument. A system
			// back calls the same goBack the screens use.
			NavDisplay(
				entries = navigator.state.toDecoratedEntries(navDestinations),
				transitionSpec = { lookCamForwardNavigationTransform() },
				popTransitionSpec = { lookCamBackNavigationTransform() },
				predictivePopTransitionSpec = { _ -> lookCamBackNavigationTransform() },
				onBack = { navigator.goBack() },
			)
		}
	}
}

/**
 * On a push, the new page slides in from a full width off the right edge while the old page shifts
 * left by only a third. For example, on a 1080 px wide screen the new page moves from x = 1080 to
 * 0 and the old one from 0 to -360 over 300 ms. sizeTransform = null turns off size animation
 * between the two pages.
 */
private fun lookCamForwardNavigationTransform(): ContentTransform =
	ContentTransform(
		targetContentEnter = slideInHorizontally(
			animationSpec = tween(NAVIGATION_TRANSITION_DURATION_MILLIS),
			initialOffsetX = { fullWidth -> fullWidth },
		),
		initialContentExit = slideOutHorizontally(
			animationSpec = tween(NAVIGATION_TRANSITION_DURATION_MILLIS),
			targetOffsetX = { fullWidth -> -fullWidth / 3 },
		),
		sizeTransform = null,
	)

/**
 * Mirror of the forward transform, used for pops. The revealed page returns from a third of the
 * width on the left (-360 to 0 on 1080 px) while the leaving page slides fully off to the right (0
 * to 1080). A push followed by a pop therefore retraces the same positions.
 */
private fun lookCamBackNavigationTransform(): ContentTransform =
	ContentTransform(
		targetContentEnter = slideInHorizontally(
			animationSpec = tween(NAVIGATION_TRANSITION_DURATION_MILLIS),
			initialOffsetX = { fullWidth -> -fullWidth / 3 },
		),
		initialContentExit = slideOutHorizontally(
			animationSpec = tween(NAVIGATION_TRANSITION_DURATION_MILLIS),
			targetOffsetX = { fullWidth -> fullWidth },
		),
		sizeTransform = null,
	)
